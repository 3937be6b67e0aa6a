/*
 * Converts a DMM mobile API JSON reply into an instance of a DmmApiResponse subclass chosen by the
 * caller. decode copies the top-level fields code, error_no, error_message and result into a
 * JsonResponse holder. parse then calls the subclass's (String, Map, Integer, String) constructor
 * by reflection, passing those values in that order. Absent keys keep their defaults: null
 * strings, a null result map and error number 0.
 */
package com.galratix.android.api.mobile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DMMモバイルAPIのレスポンスを解析するヘルパクラスです。
 */
public class DmmApiResponseParser {

    /**
     * JSONレスポンスの情報を格納するクラスです。
     */
    private static class JsonResponse {
        private String code;
        private Map<String, Object> result;
        /**
         * This is a primitive, so a missing error_no becomes 0 rather than null when it is passed
         * on as an Integer.
         */
        private int errorNo;
        private String errorMessage;

        public JsonResponse() {
            super();
        }

        /**
         * 結果状態コードを取得する
         * @return 結果状態コード
         */
        public String getCode() {
            return code;
        }

        /**
         * 結果状態コードを設定する
         * @param code 状態コード
         */
        public void setCode(String code) {
            this.code = code;
        }

        /**
         * 結果を取得する
         * @return 結果
         */
        public Map<String, Object> getResult() {
            return result;
        }

        /**
         * 結果を設定する
         * @param result 結果
         */
        public void setResult(Map<String, Object> result) {
            this.result = result;
        }

        /**
         * エラーコードを取得する
         * @return エラーコード
         */
        public int getErrorNo() {
            return errorNo;
        }

        /**
         * エラーコードを設定する
         * @param errorNo エラーコード
         */
        public void setErrorNo(int errorNo) {
            this.errorNo = errorNo;
        }

        /**
         * エラーメッセージを取得する
         * @return エラーメッセージ
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * エラーメッセージを設定する
         * @param errorMessage エラーメッセージ
         */
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * JSONのレスポンスに含まれるキー群
     */
    public static interface ResultJsonKeys {
        /** コード(結果状態を示すコード) */
        static final String CODE = "code";

        /** エラーコード値 */
        static final String ERROR_NO = "error_no";

        /** エラーメッセージ */
        static final String ERROR_MESSAGE = "error_message";

        /** リクエストの結果 */
        static final String RESULT = "result";
    }

    /**
     * DMMモバイルAPIのレスポンス解析処理を行う
     *
     * @param jsonObject   レスポンスのJSONオブジェクト
     * @param clazz        DMMモバイルAPIのレスポンス情報を格納するクラス
     * @return DMMモバイルAPIのレスポンス情報を格納するクラスのインスタンス
     * @throws NoSuchMethodException     解析に必要な Constructor が存在しない。
     * @throws InstantiationException    解析先のClassのインスタンス化不可
     * @throws IllegalAccessException    解析先のClassのインスタンス化不可
     * @throws IllegalArgumentException  解析に利用する Constructor の引数不正
     * @throws InvocationTargetException 解析先のClassのインスタンス化不可
     * @throws JSONException             JSONパース失敗
     */
    public static DmmApiResponse parse(JSONObject jsonObject, Class<? extends DmmApiResponse> clazz) throws NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException, JSONException {

        JsonResponse jsonResponse = decode(jsonObject);

        // The types must match exactly, and getDeclaredConstructor searches only clazz itself, so
        // each response subclass has to declare this constructor; otherwise NoSuchMethodException
        // propagates to the caller.
        Class<?>[] parameter = { String.class, Map.class, Integer.class, String.class };
        Constructor<? extends DmmApiResponse> constructor = clazz.getDeclaredConstructor(parameter);
        if (constructor != null) {
            // The argument order mirrors the parameter array, and errorNo is autoboxed to Integer
            // here.
            Object[] initdarg = new Object[] {
                    jsonResponse.code,
                    jsonResponse.result,
                    jsonResponse.errorNo,
                    jsonResponse.errorMessage,
            };
            return constructor.newInstance(initdarg);
        }

        return null;
    }

    /**
     * JSONレスポンスからJsonResponseへのデコードを行う
     * @param json JSONレスポンス
     * @return JsonResponse
     * @throws JSONException JSONパースエラー
     */
    private static JsonResponse decode(JSONObject json) throws JSONException {
        // Each key is read only when present, so a reply carrying just "code": "ok" decodes to
        // code "ok", errorNo 0 and null for the rest.
        JsonResponse response = new JsonResponse();

        if (json.has(ResultJsonKeys.CODE)) {
            response.setCode(json.getString(ResultJsonKeys.CODE));
        }

        if (json.has(ResultJsonKeys.ERROR_NO)) {
            // getInt throws JSONException if error_no cannot be read as an int, which aborts the
            // whole parse.
            response.setErrorNo(json.getInt(ResultJsonKeys.ERROR_NO));
        }

        if (json.has(ResultJsonKeys.ERROR_MESSAGE)) {
            response.setErrorMessage(json.getString(ResultJsonKeys.ERROR_MESSAGE));
        }

        if (json.has(ResultJsonKeys.RESULT)) {
            // result must be a JSON object; an array or any other value makes getJSONObject throw.
            JSONObject jsonObject = json.getJSONObject(ResultJsonKeys.RESULT);
            Map<String, Object> resultMap = new HashMap<String, Object>();

            // The copy is one level deep: for result {"a":1,"b":{"c":2}} the map holds a→1 and b→
            // the nested JSONObject, not a map.
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (jsonObject.has(key)) {
                    resultMap.put(key, jsonObject.get(key));
                }
            }

            response.setResult(resultMap);
        }

        return response;
    }

}
