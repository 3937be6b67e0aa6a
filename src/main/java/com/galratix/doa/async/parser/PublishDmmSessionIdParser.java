/*
 * Parses the response to a request keyed by user_id, reading unique_id and secure_id from the body
 * and saving both through DOAAgent before returning them in a DmmSessionIdEntity.
 */
package com.galratix.doa.async.parser;

import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiDataParser;
import com.galratix.doa.connect.ApiConnect;
import com.galratix.doa.connect.entity.DmmSessionIdEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユニーク識別子リクエストの実行結果をパースするクラス
 * @see ApiTask
 * @see ApiResult
 * @see DmmSessionIdEntity
 */
public class PublishDmmSessionIdParser extends ApiDataParser{

	public static final String API_KEY_USER_ID = "user_id";

	private static final String[] REQUERYED_PARAM_NAMES = {
		API_KEY_USER_ID
	};

	public PublishDmmSessionIdParser() {
		setRequiredParamNames(REQUERYED_PARAM_NAMES);
	}

	@Override
	public DmmSessionIdEntity parseJson(ApiConnect connect) {
		try {

			JSONObject json = new JSONObject(connect.getResponse());

			DmmSessionIdEntity result = new DmmSessionIdEntity();

			// headerの情報取得
			JSONObject header = json.getJSONObject("header");
			result.setResultCode(header.getString("result_code"));
			result.setResponseId(header.getString("response_id"));

			//Bodyの情報取得
			JSONObject body = json.getJSONObject("body");
			result.setUniqueId(body.getString("unique_id"));
			result.setSecureId(body.getString("secure_id"));

			//IDを各プリファレンスに保存
			DOAAgent agent = DOAAgent.getInstance();
			// Saved only after both IDs parsed; if either is missing, the JSONException skips both
			// saves and null is returned.
			agent.saveUniqueId(result.getUniqueId());
			agent.saveSecureId(result.getSecureId());

			return result;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

}
