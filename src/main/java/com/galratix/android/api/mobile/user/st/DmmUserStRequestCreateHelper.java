/*
 * Builds the request for the "User.St" command against a caller-supplied endpoint. The only
 * parameter is exploit_id, read from the unique id when getParameter runs. Replies are read
 * through DmmUserStResponse.
 */
package com.galratix.android.api.mobile.user.st;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link DmmUserStRequestCreateHelper} は、DMM セキュリティトークンを取得するためのリクエストを生成します。
 */
public class DmmUserStRequestCreateHelper extends DmmApiRequestCreatedHelper {

	public static final String USER_ST_COMMAND = "User.St";

	private String mUniqueID = null;
	
	/**
	 * {@link DmmUserStRequestCreateHelper} オブジェクトを生成します。
	 * 
	 * @param dmmapiUrl DMM APIのエンドポイント
	 * @param uniqueID ゲーム毎にユーザを識別するID
	 */
	public DmmUserStRequestCreateHelper(String dmmapiUrl,  String uniqueID) {
		super(dmmapiUrl);
		mUniqueID = uniqueID;
	}

	/**
	 * {@link DmmUserStRequestCreateHelper} オブジェクトを生成します。
	 * 
	 * @param dmmapiUrl DMM APIのエンドポイント
	 */
	public DmmUserStRequestCreateHelper(String dmmapiUrl) {
		// Passes a null id, so exploit_id is the text "null" unless setUniqueID runs before
		// getParameter.
		this(dmmapiUrl, null);
	}
	
	/**
	 * Takes effect only for maps built after this call.
	 */
	public void setUniqueID(String uniqueID) {
		mUniqueID = uniqueID;
	}
	
	@Override
	public String getCommand() {
		return USER_ST_COMMAND;
	}

	@Override
	public int getMethod() {
		return 1;
	}

	@Override
	public Class<? extends DmmApiResponse> getResponseClass() {
		return DmmUserStResponse.class;
	}

	@Override
	public Map<String, String> getParameter() {

		Map<String,String> map = new HashMap<String, String>();
		// exploit_idの指定がない場合は "null" を渡す
		map.put("exploit_id", mUniqueID!=null? mUniqueID : "null");
		// For id "abc" the map is {exploit_id=abc}, and a null id yields exploit_id="null". Unlike
		// the user-check request, it never has a device entry.
		return map;
	}
}
