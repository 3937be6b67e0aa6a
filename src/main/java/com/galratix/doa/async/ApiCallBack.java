package com.galratix.doa.async;

import com.galratix.doa.connect.entity.ApiResult;

/**
 * ApiTask のコールバッククラスです。
 * ApiTask実行後のコールバックを実装するインターフェース。
 *
 * APIの返り値がエラーの場合は、onFailedが実行されます。
 *
 */
public abstract class ApiCallBack {

	/**
	 * 処理所接続に成功したときにSDK内部で呼ばれるメソッドです。
	 *
	 * @param result {@link ApiResult}
	 */
	public abstract void onSuccess(ApiResult result);

	/**
	 * 処理所接続に失敗したときにSDK内部で呼ばれるメソッドです。
	 *
	 * @param result {@link ApiResult}
	 */
	public abstract void onFailed(ApiResult result);

	/**
	 * Optional hook called from ApiTask.onPreExecute before the request starts; the default does
	 * nothing.
	 */
	public void onPreExecute() {}

	public void onCancelled() {}

	public void onProgressUpdate() {}

}
