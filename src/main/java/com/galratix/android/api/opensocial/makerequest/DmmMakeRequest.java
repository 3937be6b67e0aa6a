/*
 * Builds an OpenSocial makeRequest URL from a callback URL, post data, the OAuth token pair and
 * the security token, and sends it as a POST through the OAuth Volley queue from a background
 * handler thread. connectAsync checks the endpoint and auth token singletons, then either sends at
 * once or first fetches a new security token and, on success, chains into the same send path. All
 * instances share one handler thread and a global mutex: each posted task acquires the mutex
 * before queuing its request, and detachRequest releases it when a response, error or cancel
 * claims the in-flight RequestInternal. connectSync blocks a worker thread on the async path until
 * a callback arrives. Of the generic OpenSocial parameter methods, only addParameter with a
 * DmmMakeRequestParameter is accepted; the rest throw.
 */
package com.galratix.android.api.opensocial.makerequest;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.galratix.android.api.DmmApiSecurityToken;
import com.galratix.android.api.mobile.DmmApiRequest;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.DmmMobileApiEndpoint;
import com.galratix.android.api.mobile.user.st.DmmUserStRequestCreateHelper;
import com.galratix.android.api.mobile.user.st.DmmUserStResponse;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.DmmParameterHelper;
import com.galratix.android.api.opensocial.error.DmmOpenSocialNotSupportMethodException;
import com.galratix.android.api.opensocial.error.DmmOpenSocialRuntimeException;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.concurrent.DmmApiMutex;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.net.volley.oauth.DmmOAuthStringRequest;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.net.volley.DmmOlgIdRetryPolicy;
import com.galratix.android.util.Util;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is build HTTP Request URL, and execute it in worker thread.
 */
public final class DmmMakeRequest implements DmmOpenSocialApi {
    private static final char AMPERSAND = '&';
    private static final char EQUAL = '=';
    /**
     * Char plus String concatenation: '&' + "st" gives "&st", then + '=' gives "&st=", the raw
     * suffix createRequestURL puts before the security token.
     */
    private static final String PARAMETER_SECURITY_TOKEN_PREFIX = AMPERSAND + "st" + EQUAL;

    /**
     * One thread shared by every instance, started in the static block below; tasks posted to
     * sHandler run one at a time in posting order, so a task blocked on the mutex holds up all
     * later tasks.
     */
    private static HandlerThread sHandlerThread = new HandlerThread(DmmMakeRequest.class.getName());
    private static Handler sHandler;

    /**
     * Non-null while a request is in flight; set on the handler thread and cleared by
     * detachRequest, which is how a response, an error and cancel agree on who reports the result.
     */
    private RequestInternal mRequest;
    private DmmOpenSocialCallback mCallback;
    private String mTag;

    private String mCallbackUrl;
    private String mOAuthSignaturePublicKey;
    /**
     * Final because it also serves as the lock for the post-data methods;
     * connectAsyncWithoutSecurityTokenUpdate sends a copy, so later changes do not reach a request
     * already built.
     */
    private final Map<String, String> mPostData = new HashMap<>();

    static {
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    /**
     * Don't Use This constructor.
     */
    protected DmmMakeRequest() {
    }

    /**
     * Set api callback url.
     *
     * @param callbackUrl api callback url
     * @return this instance
     */
    public DmmMakeRequest setCallbackUrl(String callbackUrl) {
        mCallbackUrl = callbackUrl;
        return this;
    }

    /**
     * Add post data to api.
     *
     * @param key   post data key name
     * @param value post data value
     * @return this instance
     */
    public DmmMakeRequest addPostData(String key, String value) {
        synchronized (mPostData) {
            // A null key or null value is dropped without error, so a caller cannot send an empty
            // value by passing null.
            if (key != null && value != null) {
                // Removing before put ends the same as a plain put: a duplicate key keeps only the
                // newest value.
                if (mPostData.containsKey(key)) {
                    mPostData.remove(key);
                }
                mPostData.put(key, value);
            }
            return this;
        }
    }

    /**
     * Add post data to api.
     *
     * @param postDataMap post data map
     * @return this instance
     */
    public DmmMakeRequest addPostData(Map<String, String> postDataMap) {
        if (postDataMap == null) {
            return this;
        }
        // The nested addPostData call locks the same monitor again, which Java allows, so the
        // whole map is merged under one lock; entries with null values are skipped by that call.
        synchronized (mPostData) {
            for (String key : postDataMap.keySet()) {
                addPostData(key, postDataMap.get(key));
            }
            return this;
        }
    }

    /**
     * Clear post data.
     *
     * @return this instance
     */
    public DmmMakeRequest clearPostData() {
        synchronized (mPostData) {
            mPostData.clear();
            return this;
        }
    }

    @Override
    public DmmMakeRequest setCallback(DmmOpenSocialCallback callback) {
        mCallback = callback; return this;
    }

    /**
     * Set oauth signature publickey.
     *
     * @param oAuthSignaturePublicKey OAuthSignaturePublicKey
     * @return this instance
     */
    public DmmMakeRequest setOAuthSignaturePublicKey(String oAuthSignaturePublicKey) {
        mOAuthSignaturePublicKey = oAuthSignaturePublicKey;
        return this;
    }

    @Override
    public DmmOpenSocialApi setTag(String tag) {
        mTag = tag; return this;
    }

    @Override
    public void connectAsync() {
        // Uses the callback from setCallback, which may be null; every later path checks for null
        // before calling it.
        connectAsync(mCallback);
    }

    /**
     * Checks run on the caller's thread, so a missing endpoint or auth token throws straight to
     * the caller rather than reaching the callback. The mRequest check only sees a request whose
     * handler task has already run.
     */
    private void connectAsync(final DmmOpenSocialCallback callback) {
        if (mRequest != null) {
            throw new IllegalStateException("Request now executing in this instance.");
        }
        if (DmmOpenSocialEndpoint.getInstance() == null) {
            throw new DmmOpenSocialRuntimeException("Api endpoint is not initialized.", DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        if (DmmApiAuthToken.getInstance() == null) {
            throw new DmmOpenSocialRuntimeException("Auth token is not initialized.", DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        // Picks the route: a stale security token first needs a refresh request, whose success
        // handler then enters the send path with the new token.
        if (DmmApiSecurityToken.getInstance().isNeedSecurityTokenUpdate()) {
            connectAsyncWithSecurityTokenUpdate(callback);
        } else {
            connectAsyncWithoutSecurityTokenUpdate(callback);
        }
    }

    private void connectAsyncWithoutSecurityTokenUpdate(final DmmOpenSocialCallback callback){
        final DmmOpenSocialEndpoint endpoint = DmmOpenSocialEndpoint.getInstance();
        // The URL, including the token values, is fixed here on the caller's thread, not when the
        // handler task later runs.
        final Map<String, String> postData = new HashMap<>(mPostData);
        final String url = createRequestURL(endpoint, mCallbackUrl, postData,
                DmmApiSecurityToken.getInstance().getSecurityToken(),
                DmmApiAuthToken.getInstance().getOAuthToken(),
                DmmApiAuthToken.getInstance().getOAuthTokenSecret(), mOAuthSignaturePublicKey);
        final RequestQueue queue = DmmOAuthRequestQueue.getInstance();

        // Also checked before posting, so an uninitialized queue fails on the caller's thread and
        // the mutex is never taken.
        if (queue == null) {
            throw new DmmOpenSocialRuntimeException("Request Queue is not initialized.", DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The mutex stays held until detachRequest releases it on response, error or
                    // cancel. An interrupt here throws on the handler thread instead of reaching
                    // the callback.
                    DmmApiMutex.getInstance().acquire();
                } catch (InterruptedException e) {
                    throw new DmmOpenSocialRuntimeException(
                            "Interrupted during mutex acquiring.", e,
                            DmmOpenSocialRuntimeException.Kind.Interrupted);
                }

                // The make-request call goes out with the OAuth token set on the queue; the
                // security-token path calls clearOAuthToken instead before its own request.
                DmmOAuthRequestQueue.setOAuthToken();
                // A fresh RequestInternal per send; the handlers below claim it through
                // detachRequest, so whichever of them or cancel comes first gets it.
                mRequest = new RequestInternal();
                mRequest.callback = callback;
                mRequest.request = new DmmOAuthStringRequest(Method.Post.get(), url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // A late response after cancel finds no request and returns.
                                final RequestInternal r = detachRequest();
                                if (r == null) {
                                    return;
                                }

                                // The status comes from r.statusCode, captured by
                                // parseNetworkResponse below, because this listener receives only
                                // the body string.
                                DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                                res.setHttpStatus(r.statusCode);
                                try {
                                    // If the body is not JSON the trace is printed and the
                                    // response is still marked Success, with no JSON set.
                                    res.setJsonResponse(convertStringResponseToJson(response));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                res.setKind(DmmOpenSocialResponse.Kind.Success);
                                if (r.callback != null) {
                                    r.callback.onSuccess(DmmMakeRequest.this, res);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final RequestInternal r = detachRequest();
                        if (r == null) {
                            return;
                        }
                        DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                        res.setKind(DmmOpenSocialResponse.Kind.Failure);
                        // Errors without a network response, such as a timeout, leave the HTTP
                        // status unset.
                        if (error.networkResponse != null) {
                            res.setHttpStatus(error.networkResponse.statusCode);
                        }
                        res.setCause(error);
                        if (r.callback != null) {
                            r.callback.onFailure(DmmMakeRequest.this, res);
                        }
                    }
                }) {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Runs before the response is delivered, to keep the status code the
                        // String listener cannot see; mRequest may already be null after a cancel,
                        // and a null response is recorded as 500.
                        if(mRequest != null) {
                            mRequest.statusCode = (response != null) ?  response.statusCode : 500;
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                // The queue tag defaults to an int from hashCode() when setTag was not called, so
                // every request carries a tag.
                mRequest.request.setTag(mTag != null ? mTag : hashCode());
                queue.add(mRequest.request);
            }
        });
    }

    /**
     * Sends a user security token request first; each of its handlers claims mRequest through
     * detachRequest, releasing the mutex, and on success the real request is sent in a new handler
     * task that acquires the mutex again.
     */
    private void connectAsyncWithSecurityTokenUpdate(final DmmOpenSocialCallback callback) {
        final DmmApiRequest.Callback networkCallback = new DmmApiRequest.Callback() {
            @Override
            public void onSuccess(DmmApiResponse rawResponse) {
                final RequestInternal r = detachRequest();
                if (r == null) {
                    return;
                }

                // Only a DmmUserStResponse with isSuccess true goes on to the real request; a
                // DmmUserStResponse that is not a success is reported as a failure.
                if(rawResponse instanceof DmmUserStResponse) {
                    DmmUserStResponse response = (DmmUserStResponse) rawResponse;
                    if(response.isSuccess()) {
                        // The token is stored before chaining, because
                        // connectAsyncWithoutSecurityTokenUpdate reads it from the
                        // DmmApiSecurityToken singleton to build the URL.
                        DmmApiSecurityToken.getInstance().updateSecurityToken(response.getSecurityToken());

                        try {
                            // The mutex was released by detachRequest above, so this chained send
                            // can acquire it on the handler thread. Exceptions it throws on this
                            // thread, such as an uninitialized queue, are turned into an
                            // onFailure.
                            connectAsyncWithoutSecurityTokenUpdate(r.callback);
                        } catch (Exception e) {
                            DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                            res.setKind(DmmOpenSocialResponse.Kind.Failure);
                            res.setCause(e);
                            if (r.callback != null) {
                                r.callback.onFailure(DmmMakeRequest.this, res);
                            }
                        }
                    } else {
                        DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                        res.setKind(DmmOpenSocialResponse.Kind.Failure);
                        res.setCause(new DmmOpenSocialRuntimeException("security token update failed", DmmOpenSocialRuntimeException.Kind.Unknown));
                        if (r.callback != null) {
                            r.callback.onFailure(DmmMakeRequest.this, res);
                        }
                    }
                }
                else {
                    DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                    // The status is fixed at 200 here, with a failure kind, since the response was
                    // delivered through onSuccess but was not a DmmUserStResponse.
                    res.setHttpStatus(200);
                    res.setKind(DmmOpenSocialResponse.Kind.Failure);
                    res.setCause(new DmmOpenSocialRuntimeException("unknown response body error", DmmOpenSocialRuntimeException.Kind.Unknown));
                    if (r.callback != null) {
                        r.callback.onFailure(DmmMakeRequest.this, res);
                    }
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                final RequestInternal r = detachRequest();
                if (r == null) {
                    return;
                }
                DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                res.setKind(DmmOpenSocialResponse.Kind.Failure);
                if (error.networkResponse != null) {
                    res.setHttpStatus(error.networkResponse.statusCode);
                }
                res.setCause(error);
                if (r.callback != null) {
                    r.callback.onFailure(DmmMakeRequest.this, res);
                }
            }

            @Override
            public void onParserError(Throwable exception) {
                // A body the request could not parse ends here as a failure with no HTTP status.
                final RequestInternal r = detachRequest();
                if (r == null) {
                    return;
                }
                DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                res.setKind(DmmOpenSocialResponse.Kind.Failure);
                res.setCause(exception);
                if (r.callback != null) {
                    r.callback.onFailure(DmmMakeRequest.this, res);
                }
            }
        };

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DmmApiMutex.getInstance().acquire();
                } catch (InterruptedException e) {
                    // Unlike the send path, an interrupt here is reported to the callback as a
                    // failure; mRequest is never set and the mutex is not held, so there is
                    // nothing to release.
                    DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                    res.setKind(DmmOpenSocialResponse.Kind.Failure);
                    res.setCause(
                            new DmmOpenSocialRuntimeException(
                                    "Interrupted during mutex acquiring.", e,
                                    DmmOpenSocialRuntimeException.Kind.Interrupted));
                    if (callback != null) {
                        callback.onFailure(DmmMakeRequest.this, res);
                    }
                    return;
                }

                synchronized (this) {
                    mRequest = new RequestInternal();
                    mRequest.callback = callback;

                    // The security token request is built from the mobile API endpoint and carries
                    // the stored unique ID of the user.
                    DmmUserStRequestCreateHelper requestCreateHelper = new DmmUserStRequestCreateHelper(DmmMobileApiEndpoint.getInstance().getUserStEndpoint());
                    requestCreateHelper.setUniqueID(DmmAuthData.getInstance().getUniqueId());

                    // Cleared so this token request is not signed with the OAuth token, which the
                    // make-request path sets again before its own send.
                    DmmOAuthRequestQueue.clearOAuthToken();
                    DmmApiRequest request = new DmmApiRequest(requestCreateHelper, networkCallback)
                            .setRetryPolicy(new DmmOlgIdRetryPolicy());
                    mRequest.request = request.getRequest();

                    // From here the networkCallback handlers above own the outcome; each first
                    // detaches mRequest, so a cancel that came earlier makes them return without a
                    // callback.
                    DmmOAuthRequestQueue.getInstance().add(mRequest.request);
                }

            }
        });
    }

    @Override
    public DmmOpenSocialResponse connectSync() {
        // Throws on the UI thread because the wait loop below blocks the calling thread until a
        // callback fires.
        if (Util.isUIThread()) {
            throw new IllegalStateException("This method can not call from Main Thread...");
        }
        final DmmOpenSocialResponse response = new DmmOpenSocialResponse();
        // Starts with one permit and takes it at once, leaving zero; whichever callback fires
        // gives the permit back, which ends the wait loop.
        final Semaphore semaphore = new Semaphore(1);
        semaphore.tryAcquire();

        connectAsync(new DmmOpenSocialCallback() {
            @Override
            public void onSuccess(DmmOpenSocialApi request, DmmOpenSocialResponse rawResponse) {
                try {
                    // setFrom copies the callback's response into the one returned; finally
                    // releases the permit even if copying throws, so the caller is not left
                    // waiting.
                    response.setFrom(rawResponse);
                } finally {
                    semaphore.release();
                }
            }

            @Override
            public void onCancel(DmmOpenSocialApi request) {
                response.setKind(DmmOpenSocialResponse.Kind.Cancel);
                semaphore.release();
            }

            @Override
            public void onFailure(DmmOpenSocialApi request, DmmOpenSocialResponse rawResponse) {
                try {
                    response.setFrom(rawResponse);
                } finally {
                    semaphore.release();
                }
            }
        });
        try {
            // Polls in steps of about 200 ms, a 100 ms timed acquire then a 100 ms sleep. An
            // interrupt ends the wait and returns the response as filled so far, possibly empty.
            while (!semaphore.tryAcquire(100L, TimeUnit.MILLISECONDS)) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns the permit taken by the loop; the semaphore is local, so this changes nothing
        // outside the method.
        semaphore.release();

        return response;
    }

    /**
     * Takes the request in flight from this instance and releases the shared mutex. Whichever
     * handler or cancel() comes first gets it; the others get null, so the mutex is released and
     * the callback fired at most once. The release comes before any callback runs, so a callback
     * that starts another request does not deadlock on the mutex.
     */
    private RequestInternal detachRequest() {
        RequestInternal r;
        synchronized (this) {
            r = mRequest;
            mRequest = null;
        }
        if (r != null) {
            DmmApiMutex.getInstance().release();
        }
        return r;
    }

    @Override
    public void cancel() {
        // Read without the lock; detachRequest below decides under the lock whether this cancel or
        // a handler claims the request.
        RequestInternal current = mRequest;
        if (current != null && !current.request.isCanceled()) {
            // Volley cancel stops delivery of a response that has not been delivered yet; the
            // already-canceled check keeps a second cancel() from doing anything.
            current.request.cancel();

            // If a response handler already cleared mRequest, onCancel is not called. The mutex is
            // released here, not on the handler thread, which may be blocked acquiring it for
            // another instance's request.
            final RequestInternal r = detachRequest();
            if (r == null) {
                return;
            }
            // Posted at the front so the cancel callback runs before queued work.
            sHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (r.callback != null) {
                        r.callback.onCancel(DmmMakeRequest.this);
                    }
                }
            });
        }
    }

    /**
     * Names and fixed values of the makeRequest query parameters; createRequestURL appends them in
     * a fixed order, and only the URL, post data and OAuth values vary per call.
     */
    private interface Query {
        interface Url {
            String KEY = "url";
        }
        interface HttpMethod {
            String KEY = "httpMethod";
            String VALUE = "POST";
        }
        interface Headers {
            String KEY = "headers";
            String VALUE = "application/x-www-form-urlencoded";
        }
        interface PostData {
            String KEY = "postData";
        }
        interface Authz {
            String KEY = "authz";
            String VALUE = "signed";
        }
        interface ContentType {
            String KEY = "contentType";
            String VALUE = "JSON";
        }
        interface NumberOfEntry {
            String KEY = "numEntries";
            String VALUE = "3";
        }
        interface GettingSummary {
            String KEY = "getSummaries";
            String VALUE = "false";
        }
        interface SignOwner {
            String KEY = "signOwner";
            String VALUE = "true";
        }
        interface SignViewer {
            String KEY = "signViewer";
            String VALUE = "true";
        }
        interface Container {
            String KEY = "container";
            String VALUE = "dmm";
        }
        interface BypassSpecificationCache {
            String KEY = "bypassSpecCache";
            String VALUE = "";
        }
        interface GetFullHeader {
            String KEY = "getFullHeaders";
            String VALUE = "false";
        }
        interface OAuthRequestToken {
            String KEY = "OAUTH_REQUEST_TOKEN";
        }
        interface OAuthRequestTokenSecret {
            String KEY = "OAUTH_REQUEST_TOKEN_SECRET";
        }
        interface OAuthSignaturePublicKey {
            String KEY = "OAUTH_SIGNATURE_PUBLICKEY";
        }
    }

    /**
     * Builds the URL on the makeRequest endpoint. Values go through Uri.Builder encoding; the
     * security token is appended raw after build(), with "&st=" from
     * PARAMETER_SECURITY_TOKEN_PREFIX, which fits because build() always yields a query string.
     */
    private String createRequestURL(DmmOpenSocialEndpoint api, String callbackUrl, Map<String, String> postData,
                                    String securityToken, String oauthToken, String oauthTokenSecret, String oAuthSignaturePublicKey) {
        Uri.Builder builder = Uri.parse(api.getMakeRequestEndpoint()).buildUpon();
        builder.appendQueryParameter(Query.Url.KEY, callbackUrl);
        builder.appendQueryParameter(Query.HttpMethod.KEY, Query.HttpMethod.VALUE);
        builder.appendQueryParameter(Query.Headers.KEY, Query.Headers.VALUE);
        // Post data is sent as one query value, key=value pairs joined by '&', for example {a=1,
        // b=2} gives "a=1&b=2"; each key and value is encoded first, then the whole string by the
        // builder.
        StringBuilder postDataString = new StringBuilder("");
        if (postData != null) {
            for (Map.Entry<String, String> entry : postData.entrySet()) {
                postDataString.append(Uri.encode(entry.getKey()))
                              .append(EQUAL).append(Uri.encode(entry.getValue())).append(AMPERSAND);
            }
            // Drops the trailing '&' from the last pair; an empty map leaves the string empty, and
            // postData is still sent with an empty value.
            if (postDataString.length() > 0) {
                postDataString.deleteCharAt(postDataString.length() - 1);
            }
        }
        builder.appendQueryParameter(Query.PostData.KEY, postDataString.toString());
        builder.appendQueryParameter(Query.Authz.KEY, Query.Authz.VALUE);
        builder.appendQueryParameter(Query.ContentType.KEY, Query.ContentType.VALUE);
        builder.appendQueryParameter(Query.NumberOfEntry.KEY, Query.NumberOfEntry.VALUE);
        builder.appendQueryParameter(Query.GettingSummary.KEY, Query.GettingSummary.VALUE);
        builder.appendQueryParameter(Query.SignOwner.KEY, Query.SignOwner.VALUE);
        builder.appendQueryParameter(Query.SignViewer.KEY, Query.SignViewer.VALUE);
        builder.appendQueryParameter(Query.Container.KEY, Query.Container.VALUE);
        builder.appendQueryParameter(Query.BypassSpecificationCache.KEY, Query.BypassSpecificationCache.VALUE);
        builder.appendQueryParameter(Query.GetFullHeader.KEY, Query.GetFullHeader.VALUE);
        builder.appendQueryParameter(Query.OAuthRequestToken.KEY, oauthToken);
        builder.appendQueryParameter(Query.OAuthRequestTokenSecret.KEY, oauthTokenSecret);
        // Without a public key this parameter is left out of the URL entirely, not sent empty.
        if (oAuthSignaturePublicKey != null) {
            builder.appendQueryParameter(Query.OAuthSignaturePublicKey.KEY, oAuthSignaturePublicKey);
        }

        // With token abc the URL ends "...&OAUTH_REQUEST_TOKEN_SECRET=...&st=abc", or after the
        // public key when one is set.
        return builder.build().toString() + PARAMETER_SECURITY_TOKEN_PREFIX + securityToken;
    }

    private JSONObject convertStringResponseToJson(String response) throws JSONException {
        // Skips anything before the first '{'; with no '{' the whole body is parsed, and a body
        // that is not JSON throws JSONException.
        String formattedResult = response.substring(Math.max(0, response.indexOf('{')));
        return new JSONObject(formattedResult);
    }

    /**
     * One send's state: the Volley request to cancel, the callback to report to, and the status
     * code captured in parseNetworkResponse.
     */
    private static class RequestInternal {
        private Request request;
        private DmmOpenSocialCallback callback;
        private int statusCode;
    }

    @Override
    public DmmOpenSocialApi clearParameter() {
        // This and the generic setters that follow throw DmmOpenSocialNotSupportMethodException; a
        // MakeRequest is set up through addParameter(DmmParameterHelper) or its own setters.
        throw new DmmOpenSocialNotSupportMethodException("clearParameter not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi addParameter(DmmParameterHelper parameters) {
        // Any other DmmParameterHelper type is rejected by an exception, not ignored.
        if(!(parameters instanceof DmmMakeRequestParameter)){
            throw new DmmOpenSocialNotSupportMethodException("Must set DmmMakeRequestParameter class instance.");
        }

        DmmMakeRequestParameter makeRequestParameter = (DmmMakeRequestParameter)parameters;

        // The callback URL and public key are replaced even when the parameter holds null, while
        // post data is merged into what this instance already has; getPostData hands over a copy.
        setCallbackUrl(makeRequestParameter.getCallbackUrl());
        setOAuthSignaturePublicKey(makeRequestParameter.getSignaturePublicKey());
        return addPostData(makeRequestParameter.getPostData());
    }

    @Override
    public DmmOpenSocialApi addParameter(Map<String, Object> parameters) {
        throw new DmmOpenSocialNotSupportMethodException("addParameter(Map<String, Object>) not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi addParameter(JSONObject jsonObject) throws JSONException {
        throw new DmmOpenSocialNotSupportMethodException("addParameter not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi addParameter(String key, Object parameter) {
        throw new DmmOpenSocialNotSupportMethodException("addParameter not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setId(List<String> ids) {
        throw new DmmOpenSocialNotSupportMethodException("setId not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setId(String[] ids) {
        throw new DmmOpenSocialNotSupportMethodException("setId not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setId(String id) {
        throw new DmmOpenSocialNotSupportMethodException("setId not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setSelector(Selector type) {
        throw new DmmOpenSocialNotSupportMethodException("setSelector not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setSelector(String path) {
        throw new DmmOpenSocialNotSupportMethodException("setSelector not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setGuid(Guid type) {
        throw new DmmOpenSocialNotSupportMethodException("setGuid not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setGuid(String id) {
        throw new DmmOpenSocialNotSupportMethodException("setGuid not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setRequestType(RequestType type) {
        throw new DmmOpenSocialNotSupportMethodException("setRequestType not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setMethod(Method method) {
        throw new DmmOpenSocialNotSupportMethodException("setMethod not support in MakeRequest API.");
    }
}
