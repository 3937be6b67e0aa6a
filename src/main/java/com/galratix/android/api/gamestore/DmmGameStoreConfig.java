/*
 * Fetches the game store's environment configuration with a GET request and hands the parsed
 * endpoints to a callback. connectAsync builds the URL from the sandbox and emulator flags, tags
 * the request and adds it to the shared DmmOAuthRequestQueue, and the Volley listeners then turn
 * the JSON into a Response. The callback is shared state guarded by this instance's monitor:
 * whichever of the success, error or cancel paths runs first takes it and clears it. Each callback
 * set through setCallback therefore gets at most one notification, and one must be set before
 * connectAsync or no result is reported.
 */
package com.galratix.android.api.gamestore;

import com.galratix.android.api.error.DmmApiRuntimeException;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.util.Util;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DMMゲームストア環境設定取得APIコマンドと通信処理・レスポンスの解析を提供するサービスを提供するクラスです。
 */
public class DmmGameStoreConfig {

    /**
     * コールバック
     */
    public interface Callback {
        public void onSuccess(DmmGameStoreConfig sender, Response response);
        /**
         * error is null when a body arrived but could not be converted because of a JSONException;
         * otherwise it is the Volley error.
         */
        public void onFailure(DmmGameStoreConfig sender, VolleyError error);
        public void onCancel(DmmGameStoreConfig sender);
    }

    /**
     * レスポンス
     */
    public static class Response {
        /**
         * The three endpoints are either all set or all null; see the check at the end of parse.
         */
        private String mConfigGetEndpoint;
        private String mUserCheckEndpoint;
        private String mUserStEndpoint;

        /**
         * Holds the whole response body converted to a map; parse tolerates it being null and then
         * leaves every endpoint null.
         */
        Map<String, Object> mResponse;

        /**
         * コンストラクタ
         * @param json JSONオブジェクト
         * @throws JSONException JSON解析失敗
         */
        private Response(JSONObject json) throws JSONException {
            mResponse = Util.convertJsonToMap(json);

            parse();
        }

        /**
         * レスポンスを解析する
         */
        private void parse() {
            if (mResponse == null) {
                return;
            }

            // Expects a nested object under "endpoint"; if the key is absent or holds anything
            // other than a Map, parse stops and every getter returns null.
            Object o = mResponse.get(JsonKey.Endpoint);
            if (!(o instanceof Map)) {
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String,Object> endpoint = (Map<String, Object>) o;

            final Object configGet = endpoint.get(JsonKey.GetConfig);
            if (configGet != null) {
                // Because toString is used, non-string values such as numbers are accepted and
                // turned into strings.
                mConfigGetEndpoint = configGet.toString();
            }

            final Object userCheck = endpoint.get(JsonKey.CheckUser);
            if (userCheck != null) {
                mUserCheckEndpoint = userCheck.toString();
            }

            final Object userSt = endpoint.get(JsonKey.UpdateSecurityToken);
            if (userSt != null) {
                mUserStEndpoint = userSt.toString();
            }

            // This is all-or-nothing: a reply with get_config and check_user but no
            // update_security_token also has the first two reset, so a non-null value from any
            // getter means all three were present.
            if (mConfigGetEndpoint == null || mUserCheckEndpoint == null || mUserStEndpoint == null) {
                mConfigGetEndpoint = null;
                mUserCheckEndpoint = null;
                mUserStEndpoint = null;
            }
        }

        /**
         * 構成設定取得エンドポイントを取得する
         * @return 構成設定取得エンドポイント
         */
        public String getConfigGetEndpoint() {
            return mConfigGetEndpoint;
        }

        /**
         * ユーザチェックエンドポイントを取得する
         * @return ユーザチェックエンドポイント
         */
        public String getUserCheckEndpoint() {
            return mUserCheckEndpoint;
        }

        /**
         * SecurityToken 更新エンドポイントを取得する
         * @return SecurityToken 更新エンドポイント
         */
        public String getUserStEndpoint() {
            return mUserStEndpoint;
        }


        /**
         * JSONキー群
         */
        static interface JsonKey {
            /** endpoint */
            static final String Endpoint = "endpoint";

            /** 構成設定取得API */
            static final String GetConfig = "get_config";

            /** ユーザチェックAPI */
            static final String CheckUser = "check_user";

            /** ユーザSecurityToken更新API */
            static final String UpdateSecurityToken = "update_security_token";
        }
    }

    /**
     * setter で設定する際のパラメータキー群
     */
    private static interface Keys {
        static final String Environment = "environment";
        static final String Device = "device";
    }

    /**
     * setter で設定する際の値群
     */
    private static interface Values {
        /** サンドボックス環境 */
        static final String Sandbox = "sandbox";

        /** エミュレータ環境 */
        static final String Emulator = "emulator";
    }

    /** APIのエンドポイント */
    private static final String Endpoint = "https://api-gamestore.example/mobile/config.env";

    /** サンドボックス環境向けエンドポイントである場合は true, 本番環境向けエンドポイントである場合は false */
    private boolean mSandbox;

    /** エミュレータ環境向けエンドポイントである場合は true, 実機環境向けエンドポイントである場合は false */
    private boolean mEmulator;

    /** コールバック */
    private Callback mCallback;


    /**
     * コンストラクタ
     * @param sandbox サンドボックス環境向けエンドポイントにするか否か
     * @param emulator エミュレータ環境向けエンドポイントにするか否か
     */
    public DmmGameStoreConfig(boolean sandbox, boolean emulator) {
        super();
        mSandbox = sandbox;
        mEmulator = emulator;
    }

    /**
     * コールバックを設定する
     * @param callback コールバック
     * @return 自身のインスタンス
     */
    public synchronized DmmGameStoreConfig setCallback(Callback callback) {
        // Synchronized on the same monitor that the listeners and cancel use to take the callback,
        // so a replacement is never half-seen by them.
        mCallback = callback;
        return this;
    }

    /**
     * DMMゲームストア環境設定取得APIと非同期通信する
     */
    public void connectAsync() {
        RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        if (queue == null) {
            // Thrown synchronously when the shared queue has not been set up, before any request
            // is queued and without touching the callback.
            throw new DmmApiRuntimeException("Uninitialized Request Queue");
        }

        com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                Callback callback;
                synchronized (DmmGameStoreConfig.this) {
                    // Taking and clearing the callback under the lock means that if cancel races
                    // with delivery, only one of them receives it.
                    callback = mCallback;
                    mCallback = null;
                }
                if (callback == null) {
                    return;
                }

                try {
                    Response response = new Response(json);
                    callback.onSuccess(DmmGameStoreConfig.this, response);

                } catch (JSONException e) {
                    // A body that fails to convert is reported as a failure with a null
                    // VolleyError, so onFailure implementations must handle null.
                    callback.onFailure(DmmGameStoreConfig.this, null);
                    e.printStackTrace();
                }
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Callback callback;
                synchronized (DmmGameStoreConfig.this) {
                    callback = mCallback;
                    mCallback = null;
                }
                if (callback == null) {
                    return;
                }

                callback.onFailure(DmmGameStoreConfig.this, error);
            }
        };

        // メソッド 0 は GET
        JsonObjectRequest request = new JsonObjectRequest(0, buildEndpoint(), null, listener, errorListener);
        // Tagged with this instance's hash code; cancel passes the same value to cancelAll.
        request.setTag(hashCode());

        queue.add(request);
    }

    /**
     * DMMゲームストア環境設定取得APIリクエストをキャンセルする
     */
    public void cancel() {
        RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        if (queue == null) {
            throw new DmmApiRuntimeException("Uninitialized Request Queue");
        }

        int hash = hashCode();
        queue.cancelAll(hash);

        // onCancel fires only if no response or error has already claimed the callback; cancelling
        // after delivery, or cancelling twice, does nothing beyond the queue call.
        Callback callback;
        synchronized (this) {
            callback = mCallback;
            mCallback = null;
        }
        if (callback != null) {
            callback.onCancel(this);
        }
    }

    /**
     * エンドポイントを構築して返す
     * @return エンドポイント
     */
    private String buildEndpoint() {
        // With both flags false the bare endpoint is used with no query string.
        if (mSandbox == false && mEmulator == false) {
            return Endpoint;
        }

        StringBuilder builder = new StringBuilder(Endpoint);
        builder.append('?');
        if (mSandbox) {
            builder.append(Keys.Environment);
            builder.append('=');
            builder.append(Values.Sandbox);
            // The separator is added only when a second parameter follows: both flags true gives
            // ?environment=sandbox&device=emulator, while sandbox alone gives
            // ?environment=sandbox.
            if (mEmulator) {
                builder.append('&');
            }
        }

        // Emulator alone yields ?device=emulator, because the sandbox block appended nothing after
        // the '?'.
        if (mEmulator) {
            builder.append(Keys.Device);
            builder.append('=');
            builder.append(Values.Emulator);
        }

        return builder.toString();
    }
}
