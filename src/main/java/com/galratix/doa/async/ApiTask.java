/*
 * Runs one API call off the UI thread: doInBackground validates the first parameter list with the
 * parser, sends it through a new ApiConnect carrying the header set beforehand, and turns the
 * outcome into an ApiResult. onPostExecute then routes that result to the callback. A null result,
 * from failed validation or a caught exception, always ends in onFailed.
 */
package com.galratix.doa.async;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.galratix.doa.apachehttp.alternative.NameValuePair;
import com.galratix.doa.connect.ApiConnect;
import com.galratix.doa.connect.ApiHeader;
import com.galratix.doa.connect.entity.ApiResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiConnect を実行するクラスです。
 *
 */
public class ApiTask extends AsyncTask<ArrayList<NameValuePair>, String, ApiResult> {

	/**
	 * Compared with the result code from the response header in onPostExecute; only "0" counts as
	 * success, and any other code goes to onFailed.
	 */
	public static final String RESULT_CODE_OK = "0";
	public static final String RESULT_CODE_NG = "1";

	private ApiCallBack callBack;
	private String url;

	private ApiDataParser dataFilter;
	private ApiHeader header;
	private ApiConnect connect;
	private Context context;

	public ApiTask(Context context, ApiCallBack callBack, ApiDataParser dataFilter, String url){
		this.dataFilter = dataFilter;
		this.callBack = callBack;
		this.url = url;
		this.context = context;
	}

	/**
	 * Must be called before execute, since doInBackground reads the header when it builds the
	 * connection.
	 */
	public void setHeader(ApiHeader header) {
		this.header = header;
	}

	@Override
	protected void onPreExecute() {
		callBack.onPreExecute();
	}

	@Override
	protected ApiResult doInBackground(ArrayList<NameValuePair>... nameValuePair) {

		// Only the first list passed to execute is used; a failed check skips the connection
		// entirely and returns null.
		if(!dataFilter.dataCheck(nameValuePair[0])) {
			return null;
		}

		try {
			connect = new ApiConnect(url, context);
			connect.setHeader(header);

			if(connect.request(nameValuePair[0])){
				return dataFilter.parseJson(connect);
			}else if(connect.getResponse() != null){
				ApiResult result = new ApiResult();

				JSONObject json = new JSONObject(connect.getResponse());
				JSONObject header = json.getJSONObject("header");

				result.setResultCode(header.getString("result_code"));
				result.setResponseId(header.getString("response_id"));
				result.setError(connect.getError());
				return result;
			}else{
				ApiResult result = new ApiResult();
				result.setError(connect.getError());
				return result;
			}
		}catch (KeyManagementException e) {
			e.printStackTrace();
		}catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}catch (KeyStoreException e) {
			e.printStackTrace();
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}catch (CertificateException e) {
			e.printStackTrace();
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(ApiResult result) {

		// Results missing either header field go to onFailed, which can therefore receive null.
		if(result == null || result.getResultCode() == null || result.getResponseId() == null){

			callBack.onFailed(result);
		}else{
			if(!isCancelled()){
				if(result.getResultCode().equals(RESULT_CODE_OK)){
					callBack.onSuccess(result);
				}else{
					callBack.onFailed(result);
				}
			}
		}
	}
}
