/*
 * Describes one DMM API call: subclasses supply the HTTP method, the command name, the parameters
 * and the DmmApiResponse subclass to parse into, while the endpoint comes from the constructor.
 * getJson assembles the request body as {"command": <getCommand()>, "params": {...}}.
 */
package com.galratix.android.api.mobile;

import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DMM API を実行するためのヘルパクラスです。
 */
public abstract class DmmApiRequestCreatedHelper {

    protected String mEndpoint = null;


    /**
     * コンストラクタ
     * @param endpoint DMM API を実行する際に使用するエンドポイント
     */
    public DmmApiRequestCreatedHelper(String endpoint) {
        mEndpoint = endpoint;
    }

    /**
     * JsonObject の作成
     * @return JsonObject
     */
    public JSONObject getJson() {
        JSONObject commandJson = new JSONObject();

        try {
            commandJson.put("command", getCommand());

            // パラメータの作成
            JSONObject params = new JSONObject();
            Map<String, String> map = getParameter();

            // With a null parameter map the "params" key is left out; an empty map yields
            // "params": {}.
            if (map != null) {
                Iterator<Entry<String, String>> iterator = map.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<String, String> entry = iterator.next();
                    // org.json's put with a null value removes the key, so a parameter mapped to
                    // null does not appear in params.
                    params.put(entry.getKey(), entry.getValue());
                }

                commandJson.put("params", params);
            }

            return commandJson;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when put throws JSONException; callers then receive a null body.
        return null;
    }

    /**
     * 送信メソッドを取得する
     * @return 送信メソッド
     */
    public abstract int getMethod();

    /**
     * エンドポイントのURLを取得する
     * @return エンドポイントのURL
     */
    public String getEndpoint() {
        return mEndpoint;
    }

    /**
     * command で指定するコマンドを取得する
     * @return command で指定するコマンド
     */
    public abstract String getCommand();

    public Map<String, String> getPostParameter() {
        return null;
    }

    /**
     * リクエストに指定する Parameter を取得する
     * @return Parameter
     */
    public abstract Map<String, String> getParameter();

    /**
     * 適応するレスポンスクラスを取得する
     * @return 適応するレスポンスクラス
     */
    public abstract Class<? extends DmmApiResponse> getResponseClass();

    /**
     * 適応するサンドボックス環境用のレスポンスクラスを取得する
     * @return 適応するレスポンスクラス
     */
    public Class<? extends DmmSandboxApiResponse> getSandboxResponseClass() {
        // Returns null unless a subclass overrides it.
        return null;
    }
}
