/*
 * Builds one DmmOAuthJsonObjectRequest from a DmmApiRequestCreatedHelper and turns its outcome
 * into DmmApiResponse callbacks. The helper supplies the method, endpoint and JSON body, and it is
 * also stored as the request's tag; both listeners read that tag back to find the response class
 * for DmmApiResponseParser. A response body received together with a Volley error is still parsed
 * and reported through onSuccess, so callers tell API failures apart through the response object.
 * The constructor only builds the request, and getRequest exposes it for queuing.
 */
package com.galratix.android.api.mobile;

import com.galratix.android.net.volley.oauth.DmmOAuthJsonObjectRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * DMMモバイルAPIの通信に使用する処理をラップするクラスです。
 */
public class DmmApiRequest {

    /**
     * APIレスポンスのコールバック
     */
    public interface Callback {
        public void onSuccess(DmmApiResponse response);
        public void onVolleyError(VolleyError error);
        public void onParserError(Throwable throwable);
    }

    /**
     * 性質上 null を渡すのを許容する。そのため空実装を保持する変数にしておう。
     */
    protected final static Callback EMPTY_CALLBACK = new Callback() {

        @Override
        public void onVolleyError(VolleyError error) {
        }

        @Override
        public void onSuccess(DmmApiResponse response) {
        }

        @Override
        public void onParserError(Throwable throwable) {
        }
    };

    /**
     * Assigned at the end of the constructor; the listeners read it only when Volley responds, and
     * by then it is set.
     */
    private DmmOAuthJsonObjectRequest mRequest = null;

    /**
     * コンストラクタ
     *
     * @param requestCreatedHelper リクエストを作成するヘルパ
     * @param callback             APIレスポンスのコールバック
     */
    public DmmApiRequest(DmmApiRequestCreatedHelper requestCreatedHelper, Callback callback) {
        Callback fCallback = (callback != null ? callback : EMPTY_CALLBACK);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Object tag = mRequest.getTag();

                // If the tag is not a helper, or getResponseClass returns null, neither success
                // nor error is reported for this response.
                DmmApiRequestCreatedHelper creator = (tag instanceof DmmApiRequestCreatedHelper ? (DmmApiRequestCreatedHelper) tag : null);
                final Class<? extends DmmApiResponse> clazz = (creator != null ? creator.getResponseClass() : null);
                if (clazz != null) {
                    try {
                        // レスポンスの解析
                        DmmApiResponse r = DmmApiResponseParser.parse(response, clazz);
                        fCallback.onSuccess(r);

                    } catch (Exception e) {
                        // Any parser exception goes to onParserError, including a reflection
                        // failure for a response class that lacks the expected constructor.
                        fCallback.onParserError(e);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // An error that still carries a body, such as a non-2xx status with a JSON
                // payload, is decoded as UTF-8 and parsed like a success. If that fails, the
                // original VolleyError is reported rather than the parse exception.
                if (response != null && response.data != null) {
                    Object tag = mRequest.getTag();

                    DmmApiRequestCreatedHelper creator = (tag instanceof DmmApiRequestCreatedHelper ? (DmmApiRequestCreatedHelper) tag : null);
                    final Class<? extends DmmApiResponse> clazz = (creator != null ? creator.getResponseClass() : null);
                    if (clazz != null) {
                        try {
                            // レスポンスの解析
                            DmmApiResponse r = DmmApiResponseParser.parse(new JSONObject(new String(response.data, "utf-8")), clazz);
                            fCallback.onSuccess(r);

                        } catch (Exception e) {
                            // Volley Error として通知
                            fCallback.onVolleyError(error);
                        }
                    }

                } else {
                    // Volley Error をそのまま通知
                    fCallback.onVolleyError(error);
                }
            }
        };

        mRequest = new DmmOAuthJsonObjectRequest(requestCreatedHelper.getMethod(), requestCreatedHelper.getEndpoint(), requestCreatedHelper.getJson(), listener, errorListener);
        mRequest.setTag(requestCreatedHelper);
    }

    public DmmOAuthJsonObjectRequest getRequest() {
        return mRequest;
    }

    /**
     * リトライポリシーを設定する
     * @param retryPolicy リトライポリシー
     * @return 自身のインスタンス
     */
    public DmmApiRequest setRetryPolicy(RetryPolicy retryPolicy) {
        mRequest.setRetryPolicy(retryPolicy);
        return this;
    }
}
