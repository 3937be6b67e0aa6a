/*
 * Describes a Config.Get call for the request machinery of its superclass. It supplies the command
 * name, POST as the HTTP method, DmmConfigGetResponse as the result class, and a parameter map.
 * The constructor adds device=emulator to that map only when its flag is true; otherwise the map
 * stays empty.
 */
package com.galratix.android.api.mobile.config;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * DMM端末共通APIのConfigGetのリクエストを作成するクラスです。
 */
public class DmmConfigGetRequestCreateHelper extends DmmApiRequestCreatedHelper {

    /**
     * エミュレータからの呼び出しを示すパラメータ名
     */
    public static final String PARAMETER_DEVICE = "device";

    /**
     * ConfigGetのコマンド名
     */
    public static final String CONFIG_GET_COMMAND = "Config.Get";

    /**
     * 送信するパラメータ
     */
    private Map<String, String> mParams = new HashMap<String, String>();

    /**
     * コンストラクタ
     *
     * @param endPoint エンドポイント
     * @param isParamDeviceEmulator パラメータdeviceに値を設定するかどうか (trueの場合、"device=emulator"を設定します。)
     */
    public DmmConfigGetRequestCreateHelper(String endPoint, boolean isParamDeviceEmulator) {
        super(endPoint);
        if (isParamDeviceEmulator) {
            mParams.put(PARAMETER_DEVICE, "emulator");
        }
    }

    @Override
    public Class<? extends DmmApiResponse> getResponseClass() {
        return DmmConfigGetResponse.class;
    }

    @Override
    public Map<String, String> getParameter() {
        // Hands out a new copy on every call, so a caller that edits the returned map leaves
        // mParams unchanged for later calls.
        return new HashMap<String, String>(mParams);
    }

    @Override
    public String getCommand() {
        return CONFIG_GET_COMMAND;
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }
}
