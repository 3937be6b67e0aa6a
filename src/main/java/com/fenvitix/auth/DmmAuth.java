/*
 * Implements login, auto-login and logout for the DMM channel on top of DmmUtil and
 * DmmTaskManager. The constructor initializes DmmUtil with the game id, and that must happen
 * before any other call. login drops an expired session and then dispatches the interactive login
 * task. autoLogin either publishes the existing session or reports an error. The static handlers
 * wrap outcomes in result objects and deliver them through IT.onPluginRetCallback.
 * handleAuthSuccess also starts the periodic access-token refresher.
 */
package com.fenvitix.auth;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;
import com.fenvitix.dmm.DmmTaskManager;
import com.fenvitix.dmm.DmmUtil;
import com.fenvitix.dmm.task.DmmAccessTokenUpdater;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmAuth implements AuthInterface, AutoLoginInterface {

	public DmmAuth(String gameId) {
		INTLLog.i("[ " + gameId + "] DmmLogin initialize start ");
		DmmUtil.initialize(gameId);
	}


	@Override
	public void login(INTLBaseParams params, String extra) {
		INTLLog.i("[ " + params.seq_id_ + "] Dmm login start ");
		try {
			// An expired token is cleared first, so the dispatched login task starts without a
			// stale session. Any exception from DmmUtil is only printed, and the login task is
			// still dispatched.
			if (DmmUtil.isLoggedIn()) {
				if (DmmUtil.isAccessTokenExpired()) {
					DmmUtil.logout();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/// 弹窗授权
		DmmTaskManager.getInstance().dispatchDmmLoginTask(params);
	}

	@Override
	public void logout(INTLBaseParams params) {
		INTLLog.i("[ " + params.seq_id_ + "] Dmm logout");
		try {
			DmmUtil.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The success result is reported even when DmmUtil.logout threw, because that exception is
		// caught and printed above.
		DmmTaskManager.getInstance().stopTask();
		INTLLog.i("[ " + params.seq_id_ + " ] dmm logout success");
		IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
	}

	@Override
	public int getAuthOverTime() {
		INTLLog.i("getAuthOverTime from channel dmm");
		// Passes 45 as the default to INTLAuth.getPluginWebAuthOverTime and returns whatever that
		// call yields.
		return INTLAuth.getPluginWebAuthOverTime(45);
	}

	@Override
	public void autoLogin(INTLBaseParams params, String extra) {
		INTLLog.i("[ " + params.seq_id_ + "] Dmm autoLogin start ");
		// A session is reused only if it is both logged in and unexpired. Otherwise an error is
		// reported and no task is dispatched.
		if (DmmUtil.isLoggedIn() && !DmmUtil.isAccessTokenExpired()) {
			/// token仍有效，直接发布会话
			DmmTaskManager.getInstance().dispatchPublishSessionTask(params);
		} else {
			// The detail message tells the two failure cases apart: a logged-in user with an
			// expired token gets "dmm access token expired", and a user who is not logged in gets
			// "need login".
			handleAuthError(params, 101,
					10, "", 10,
					DmmUtil.isLoggedIn() ? "dmm access token expired": "need login");
		}
	}

	/**
	 * The result carries params.method_id_ and is always delivered under callback key 101.
	 * authType reaches handleAuthResult, where it is only written to the log.
	 */
	public static void handleAuthError(INTLBaseParams params, int authType, int errorCode, String errorMsg, int detailCode, String detailMsg) {
		try {
			INTLAuthResult result = new INTLAuthResult(params.method_id_, errorCode, errorMsg, detailCode, detailMsg);
			handleAuthResult(101, params.seq_id_, authType, result);
			INTLLog.i("[ " + params.seq_id_ + "] Dmm auth error happened, detail: " + result);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * authType is used only in the log line. callbackKey and seqId choose where
	 * IT.onPluginRetCallback delivers the result, and any exception is swallowed after printing.
	 */
	private static void handleAuthResult(int callbackKey, String seqId, int authType, INTLResult result) {
		try {
			INTLLog.i("[ " + seqId + " ] methodID : " + authType + ", pluginResult : " + result.toString());
			IT.onPluginRetCallback(callbackKey, result, seqId);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 认证成功
	 * @param params
	 * @param userId
	 */
	public static void handleAuthSuccess(INTLBaseParams params, String userId, String token, long expires, String authCode) {
		/// 登录成功，返回 accesstoken
		final int authType = params.method_id_;
		final String seqId = params.seq_id_;
		INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(authType);
		pluginResult.channel_ = DmmUtil.DMM_CHANNEL;
		pluginResult.channelid_ = DmmUtil.DMM_CHANNEL_ID;
		pluginResult.ret_code_ = 0;
		// 添加是否是自动登录状态
		if (authType == 101) {
			try {
				JSONObject extra = new JSONObject();
				extra.put("autoLoginFlags", false);
				pluginResult.extra_json_ = extra.toString();
			}catch (Exception e) {

			}
		}

		// 启动access token的定时更新
		if (params.method_id_ != 103) {
			DmmAccessTokenUpdater.getInstance().start();
		}

		// plugin_data_ becomes a JSON object, for example
		// {"access_token":"t","user_id":"u","expires_in":3600,"code":"c","platform":1}, and is
		// sent under callback key 106. On a JSONException only a warning is logged and no result
		// is delivered, although the refresher may already be running.
		JSONObject accessToken = new JSONObject();
		try {
			accessToken.put("access_token", token);
			accessToken.put("user_id", userId);
			accessToken.put("expires_in", expires);
			accessToken.put("code", authCode);
			accessToken.put("platform", 1);
			pluginResult.plugin_data_ = String.valueOf(accessToken);
			handleAuthResult(106, seqId, authType, pluginResult);
		} catch (JSONException e) {
			INTLLog.w("[ " + seqId + " ] login json op error: " + e.getMessage());
		}
	}
}
