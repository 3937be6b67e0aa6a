/*
 * Wraps a Volley StringRequest built from a DmmApiRequestCreatedHelper and routes its outcome to a
 * Callback. The constructor takes the method, endpoint and POST parameters from the helper and
 * stores the helper as the request's tag. Both listeners read that tag back to find the class
 * DmmSandboxApiResponse.parse should fill. A normal body is parsed and passed to onSuccess, or to
 * onParserError if parsing throws. An error that carries a body is parsed the same way and also
 * reported through onSuccess, falling back to onVolleyError.
 */
package com.galratix.android.api.mobile.sandbox.connection;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * サンドボックスAPIのリクエストを作成するクラスです。
 *
 */
public class DmmSandboxApiRequest {

    private StringRequest mRequest = null;

    /**
     * コンストラクタ
     *
     * @param helper 初期化したパラメータをセットしたHelper
     * @param callback リクエストの結果を通知するコールバック
     */
    public DmmSandboxApiRequest(final DmmApiRequestCreatedHelper helper, Callback callback) {
        // A null callback becomes EMPTY_CALLBACK, so the listeners never need to check for null.
        final Callback fCallback = callback == null ? EMPTY_CALLBACK : callback;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The helper is read from the tag at delivery time. If the tag is not a helper or
                // it has no sandbox response class, no callback fires at all.
                final DmmApiRequestCreatedHelper tagHelper = getHelperFromTag();
                if (tagHelper != null && tagHelper.getSandboxResponseClass() != null) {
                    try {
                        fCallback.onSuccess(DmmSandboxApiResponse.parse(new JSONObject(response),
                                tagHelper.getSandboxResponseClass()));
                    } catch (Exception exc) {
                        fCallback.onParserError(exc);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // With no response or no body there is nothing to parse, so the original error is
                // reported.
                if (networkResponse == null || networkResponse.data == null) {
                    fCallback.onVolleyError(error);
                } else {
                    // エラー応答でも本文があれば解析して成功として通知する
                    final DmmApiRequestCreatedHelper tagHelper = getHelperFromTag();
                    if (tagHelper != null && tagHelper.getSandboxResponseClass() != null) {
                        try {
                            // The body is decoded as UTF-8, so for example an error status with a
                            // JSON body still reaches onSuccess.
                            fCallback.onSuccess(DmmSandboxApiResponse.parse(new JSONObject(new String(
                                    networkResponse.data, "utf-8")),
                                    tagHelper.getSandboxResponseClass()));
                        } catch (Exception exc) {
                            // A body that cannot be parsed here is reported as the original
                            // VolleyError, not through onParserError.
                            fCallback.onVolleyError(error);
                        }
                    }
                }
            }
        };

        // mRequest is set before any listener can run, since getHelperFromTag reads it; the form
        // parameters come from getPostParameter, not getParameter.
        mRequest = new StringRequest(helper.getMethod(), helper.getEndpoint(),
                listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return helper.getPostParameter();
            }
        };
        // Both listeners depend on this tag; replacing it with a non-helper value silences them.
        mRequest.setTag(helper);
    }

    /**
     * リクエストのタグに設定されたHelperを取得します。
     *
     * @return Helper (設定されていない場合はnull)
     */
    private DmmApiRequestCreatedHelper getHelperFromTag() {
        Object tag = mRequest.getTag();
        // The instanceof test also turns a null tag into null.
        return tag instanceof DmmApiRequestCreatedHelper ? (DmmApiRequestCreatedHelper) tag : null;
    }

    /**
     * Volleyのリクエストを取得します。
     *
     * @return Volleyのリクエスト
     */
    public StringRequest getRequest() {
        return mRequest;
    }

    /**
     * リトライポリシーを設定します。
     *
     * @param policy RetryPolicy
     * @return DmmSandboxApiRequest
     */
    public DmmSandboxApiRequest setRetryPolicy(RetryPolicy policy) {
        // Returns this so calls can be chained after construction.
        mRequest.setRetryPolicy(policy);
        return this;
    }

    /**
     * Callback.
     *
     */
    public interface Callback {

        /**
         * リクエストが正常実行された場合に実行されます。<br>
         * DMM端末共通APIの実行結果に成功値があった場合にも呼び出されます。
         *
         * @param response リクエスト結果
         */
        public void onSuccess(DmmSandboxApiResponse response);

        /**
         * リクエスト実行時にエラーが発生した場合に実行されます。<br>
         * DMM端末共通APIの実行結果に成功値があるかはわかりません。<br>
         * DMM端末共通APIの成功値を確認される場合は{@link Callback#onParserError(Throwable)}を<br>
         * 合わせてご確認下さい。
         *
         * @param volleyError VolleyError
         */
        public void onVolleyError(VolleyError volleyError);

        /**
         * レスポンスを[Class]に詰め替える際にエラーが発生した場合に実行されます。<br>
         * DMM端末共通APIの結果に成功値があります。
         *
         * @param throwable Throwable
         */
        public void onParserError(Throwable throwable);
    }

    /**
     * コールバック未指定時に使用する空のcallback.
     */
    protected static final Callback EMPTY_CALLBACK = new Callback() {
        // All three methods ignore their argument, so results of a request made without a callback
        // are dropped.
        @Override
        public void onSuccess(DmmSandboxApiResponse response) {
            // Do Nothing.
        }

        @Override
        public void onVolleyError(VolleyError volleyError) {
            // Do Nothing.
        }

        @Override
        public void onParserError(Throwable throwable) {
            // Do Nothing.
        }
    };

}
