/*
 * Builds and sends OpenSocial API calls through Volley. Fluent setters fill per-instance state:
 * HTTP method, request type, guid, selector, ids and a parameter map, and a subclass turns the
 * endpoint into a URL. connectAsync takes a snapshot of the URL and JSON body, then posts a task
 * to one shared background handler thread. That task acquires the shared DmmApiMutex, sets or
 * clears the OAuth token and queues the request. Whichever listener or cancel() first calls
 * detachRequest clears mRequest, releases the mutex and reports to the callback. connectSync wraps
 * this asynchronous path and blocks on a semaphore until a callback fires.
 */
package com.galratix.android.api.opensocial.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.DmmParameterHelper;
import com.galratix.android.api.opensocial.error.DmmOpenSocialRuntimeException;
import com.galratix.android.concurrent.DmmApiMutex;
import com.galratix.android.net.volley.oauth.DmmOAuthJsonObjectRequest;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.util.Util;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OpenSocial APIを直接たたくクラス
 *
 *
 */
public abstract class DmmOpenSocialApiImpl implements DmmOpenSocialApi {

    /**
     * Per-call state: the Volley request, the callback it reports to, and the HTTP status that
     * parseNetworkResponse stores before the success listener reads it.
     */
    private static class RequestInternal {
        private Request request;
        private DmmOpenSocialCallback callback;
        private int statusCode;
    }

    /**
     * One background thread is shared by all instances and runs every connect task in posting
     * order; it is started in the static block so its looper exists before sHandler is bound to
     * it.
     */
    private static final HandlerThread sHandlerThread = new HandlerThread(DmmOpenSocialApiImpl.class.getName());
    private static final Handler sHandler;
    static {
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    protected Method mMethod = Method.Get;
    protected RequestType mType = RequestType.Batch;
    protected String mGuid;
    protected String mSelector;
    protected List<String> mIds = new ArrayList<String>();
    protected final Map<String,Object> mParameter = new HashMap<String,Object>();
    private DmmOpenSocialCallback mCallback;
    private String mTag;
    private RequestInternal mRequest;

    @Override
    public DmmOpenSocialApi setMethod(Method method) {
        mMethod = method;
        return this;
    }

    @Override
    public DmmOpenSocialApi setRequestType(RequestType type) {
        mType = type;
        return this;
    }

    @Override
    public DmmOpenSocialApi setGuid(String guid) {
        mGuid = guid;
        return this;
    }

    @Override
    public DmmOpenSocialApi setGuid(Guid guid) {
        // A null Guid leaves the current guid unchanged rather than clearing it; the Selector
        // overload below behaves the same way.
        return guid != null ? setGuid(guid.get()) : this;
    }

    @Override
    public DmmOpenSocialApi setSelector(String selector) {
        mSelector = selector;
        return this;
    }

    @Override
    public DmmOpenSocialApi setSelector(Selector selector) {
        return selector != null ? setSelector(selector.get()) : this;
    }

    @Override
    public DmmOpenSocialApi setId(String id) {
        // Replaces the whole list with one id; unlike the array overload, a null id is stored as
        // is.
        mIds.clear();
        mIds.add(id);
        return this;
    }

    @Override
    public DmmOpenSocialApi setId(String[] ids) {
        // A null array leaves the ids unchanged, and null entries are skipped, so {"a", null, "b"}
        // yields [a, b].
        if (ids != null) {
            mIds.clear();
            for (String id : ids) {
                if (id != null) {
                    mIds.add(id);
                }
            }
        }
        return this;
    }

    @Override
    public DmmOpenSocialApi setId(List<String> ids) {
        // A null list leaves the ids unchanged; otherwise its entries are copied in without
        // filtering nulls.
        if (ids != null) {
            mIds.clear();
            mIds.addAll(ids);
        }
        return this;
    }

    @Override
    public DmmOpenSocialApi addParameter(String key, Object value) {
        synchronized (mParameter) {
            // Null keys or values are ignored, and an existing key is replaced, so adding
            // ("count", 1) then ("count", 2) leaves 2.
            if (key != null && value != null) {
                if (mParameter.containsKey(key)) {
                    mParameter.remove(key);
                }
                mParameter.put(key, value);
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi addParameter(final JSONObject parameter) throws JSONException {
        synchronized (mParameter) {
            if (parameter != null) {
                // The JSON is converted to a map and merged through the Map overload; the nested
                // synchronized blocks re-enter the same monitor.
                addParameter(Util.convertJsonToMap(parameter));
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi addParameter(final Map parameter) {
        synchronized (mParameter) {
            if (parameter != null) {
                for (final Object key : parameter.keySet()) {
                    // Keys are stringified, so an Integer key 1 is stored under "1".
                    addParameter(key.toString(), parameter.get(key));
                }
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi addParameter(final DmmParameterHelper parameter) {
        synchronized (mParameter) {
            if (parameter != null) {
                addParameter(parameter.getParameterMap());
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi clearParameter() {
        synchronized (mParameter) {
            mParameter.clear();
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi setCallback(DmmOpenSocialCallback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public DmmOpenSocialApi setTag(final String tag) {
        mTag = tag;
        return this;
    }

    @Override
    public DmmOpenSocialResponse connectSync() {
        // Blocking is refused on the UI thread because the wait below would freeze it.
        if (Util.isUIThread()) {
            throw new IllegalStateException("This method can not call from Main Thread...");
        }
        final DmmOpenSocialResponse response = new DmmOpenSocialResponse();
        // With one permit taken straight away, the loop below can only succeed after a callback
        // releases it.
        final Semaphore semaphore = new Semaphore(1);

        // ロックを取得
        semaphore.tryAcquire();

        // リクエスト実行
        connectAsync(new DmmOpenSocialCallback() {
            @Override
            public void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse result) {
                try {
                    response.setFrom(result);
                } finally {
                    semaphore.release(); // ロックを整理
                }
            }
            @Override
            public void onCancel(DmmOpenSocialApi api) {
                response.setKind(DmmOpenSocialResponse.Kind.Cancel);
                semaphore.release(); // ロックを整理
            }
            @Override
            public void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse result) {
                try {
                    response.setFrom(result);
                } finally {
                    semaphore.release(); // ロックを整理
                }
            }
        });

        try {
            // Polls until a callback releases the permit; if interrupted, the stack trace is
            // printed and the response is returned as filled so far.
            while (!semaphore.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                Thread.sleep(100L); // ウェイト
            }
        } catch (InterruptedException e) {
            // InterruptedException : 恐らく発生しないが・・・
            e.printStackTrace();
        }

        // ロックのお片付け
        semaphore.release();

        return response;
    }

    @Override
    public synchronized void connectAsync() {
        // Uses the callback stored by setCallback; when it is null, every callback invocation
        // below is skipped.
        connectAsync(mCallback);
    }

    /**
     * Takes the request in flight from this instance and releases the shared mutex. Whichever
     * listener or cancel() comes first gets it; the others get null, so the mutex is released once.
     */
    private RequestInternal detachRequest() {
        RequestInternal internal;
        synchronized (this) {
            internal = mRequest;
            mRequest = null;
        }
        if (internal != null) {
            DmmApiMutex.getInstance().release();
        }
        return internal;
    }

    @Override
    public synchronized void cancel() {
        final RequestInternal internal = mRequest;
        // Acts only while a request is held, so it does nothing before the posted task has created
        // mRequest or after a listener has detached it.
        if (internal != null && !internal.request.isCanceled()) {
            internal.request.cancel(); // とりあえずキャンセル
            // リスナー分離. The mutex is released here, not on the handler thread, which may be
            // blocked acquiring it for another instance's request.
            detachRequest();
            // Listeners later get null from detachRequest, so onCancel is the only callback
            // delivered; front-of-queue posting puts it ahead of connect tasks already waiting on
            // the handler thread.
            sHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (internal.callback != null) {
                        internal.callback.onCancel(DmmOpenSocialApiImpl.this);
                    }
                }
            });
        }
    }

    private synchronized void connectAsync(final DmmOpenSocialCallback callback) {
        // Only one call may be in flight per instance: mRequest is set on the handler thread and
        // cleared by detachRequest.
        if (mRequest != null) {
            throw new IllegalStateException("Request now executing in this instance.");
        }
        final RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        if (queue == null) {
            throw new DmmOpenSocialRuntimeException("Uninitialized Request Queue", DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        // URL and body are built now, on the caller's thread, so setter calls made afterwards do
        // not alter this request; a missing endpoint throws here before anything is posted.
        final String url = buildUrl();
        final JSONObject json = createJson();
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the shared handler thread until the mutex is free, so tasks for other
                    // instances wait behind it.
                    DmmApiMutex.getInstance().acquire();
                } catch (InterruptedException e) {
                    // No request was made and the mutex is not held, so only the failure callback
                    // runs, with an Interrupted cause.
                    final DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                    response.setKind(DmmOpenSocialResponse.Kind.Failure);
                    response.setCause(new DmmOpenSocialRuntimeException("Interrupted during mutex acquiring.", e, DmmOpenSocialRuntimeException.Kind.Interrupted));
                    if (callback != null) {
                        callback.onFailure(DmmOpenSocialApiImpl.this, response);
                    }
                    return;
                }
                // The token setting lives in the queue class, so it is applied just before this
                // request is added.
                if (mType == RequestType.Request) {
                    // Requestの場合はトークンを付加
                    DmmOAuthRequestQueue.setOAuthToken();
                } else {
                    // Requestでない場合はトークンをクリア
                    DmmOAuthRequestQueue.clearOAuthToken();
                }
                // mRequest is set only once the mutex is held, and from this point cancel() can
                // see it.
                mRequest = new RequestInternal();
                mRequest.callback = callback;
                mRequest.request = new DmmOAuthJsonObjectRequest(mMethod.get(), url, json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // detachRequest both clears mRequest and releases the mutex, so a response
                        // arriving after cancel() returns here without a second release.
                        final RequestInternal tmpInternal = detachRequest();
                        if (tmpInternal == null) {
                            return; // 既にキャンセルもしくは通信が完了済み...
                        }
                        final DmmOpenSocialResponse apiResponse = new DmmOpenSocialResponse();
                        // statusCode was stored by parseNetworkResponse, which Volley runs before
                        // delivering to this listener.
                        apiResponse.setHttpStatus(tmpInternal.statusCode);
                        apiResponse.setJsonResponse(response);
                        apiResponse.setKind(DmmOpenSocialResponse.Kind.Success);
                        if (tmpInternal.callback != null) {
                            tmpInternal.callback.onSuccess(DmmOpenSocialApiImpl.this, apiResponse);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final RequestInternal tmpInternal = detachRequest();
                        if (tmpInternal == null) {
                            return; // 既にキャンセルもしくは通信が完了済み...
                        }
                        final DmmOpenSocialResponse apiResponse = new DmmOpenSocialResponse();
                        apiResponse.setKind(DmmOpenSocialResponse.Kind.Failure);
                        // When there is no network response, no HTTP status is set and only the
                        // cause is passed on.
                        if (error.networkResponse != null) {
                            // The body bytes are decoded with the platform default charset for
                            // logging.
                            final String errorMessage = new String(error.networkResponse.data);
                            Log.e("DMM SDK", errorMessage);
                            apiResponse.setHttpStatus(error.networkResponse.statusCode);
                        }
                        apiResponse.setCause(error);
                        if (tmpInternal.callback != null) {
                            tmpInternal.callback.onFailure(DmmOpenSocialApiImpl.this, apiResponse);
                        }
                    }
                }) {
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        // Runs before either listener. If cancel() already detached mRequest,
                        // nothing is recorded, and a null response is stored as status 500.
                        if (mRequest != null) {
                            mRequest.statusCode = (response != null) ? response.statusCode : 500;
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                // Without a tag, the instance's hashCode is used, boxed to an Integer, so all
                // requests from one instance share a tag for RequestQueue.cancelAll.
                mRequest.request.setTag(mTag != null ? mTag : hashCode());
                queue.add(mRequest.request);
            }
        });
    }

    /**
     * URIを構築します
     *
     * @return 構築したURI
     * @throws DmmOpenSocialRuntimeException エンドポイントが未設定の場合
     */
    private String buildUrl() {
        // A null endpoint singleton means it was never set up, which is reported as Uninitialized.
        final DmmOpenSocialEndpoint endpoint = DmmOpenSocialEndpoint.getInstance();
        if (endpoint == null) {
            // WebAPIの接続先が未設定
            throw new DmmOpenSocialRuntimeException("Api endpoint is not initialized.", DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        return buildUrl(endpoint);
    }

    /**
     * URIを構築します
     *
     * @param endpoint Opensocialのエンドポイント情報
     * @return 構築したURL
     */
    protected abstract String buildUrl(DmmOpenSocialEndpoint endpoint);

    /**
     * POSTに渡すJSONを作成します
     * @return JSON
     */
    private JSONObject createJson() {
        // An empty parameter map yields a null body; otherwise the JSONObject constructor copies
        // the current entries.
        if (mParameter.isEmpty()) {
            return null;
        }
        return new JSONObject(mParameter);
    }
}
