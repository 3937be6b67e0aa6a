/*
 * Builds the request for the "User.Check" command against a caller-supplied endpoint. getParameter
 * reads the unique id and the emulator flag when it is called, so a setUniqueID call made after
 * construction still takes effect if it comes first. Replies are read through
 * DmmUserCheckResponse.
 */
package com.galratix.android.api.mobile.user.check;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link DmmUserCheckRequestCreatedHelper} は、DMMアカウント紐づけアクセストークンを取得するためのリクエストを生成します。
 */
public class DmmUserCheckRequestCreatedHelper extends DmmApiRequestCreatedHelper {

	public static final String USER_CHECK_COMMAND = "User.Check";

	private String mUniqueID = null;
	/**
	 * Fixed at construction; there is no setter, so a helper made for an emulator always adds the
	 * device entry.
	 */
	private boolean mEmulator = false;
	/**
	 * {@link DmmUserCheckRequestCreatedHelper} オブジェクトを生成します。
	 * 
	 * @param dmmapiUrl DMM APIのエンドポイント
	 * @param uniqueID ゲーム毎にユーザを識別するID
	 * @param isEmulator エミュレータからのリクエストである場合はtrueを指定する。実機からの場合はfalse
	 */
	public DmmUserCheckRequestCreatedHelper(String dmmapiUrl,  String uniqueID, boolean isEmulator) {
		super(dmmapiUrl);
		mUniqueID = uniqueID;
		mEmulator = isEmulator;
	}

	/**
	 * {@link DmmUserCheckRequestCreatedHelper} オブジェクトを生成します。
	 * 
	 * @param dmmapiUrl DMM APIのエンドポイント
	 * @param isEmulator エミュレータからのリクエストである場合はtrueを指定する。実機からの場合はfalse
	 */
	public DmmUserCheckRequestCreatedHelper(String dmmapiUrl, boolean isEmulator) {
		// Passes a null id, so until setUniqueID is called the parameters carry the literal text
		// "null" as exploit_id.
		this(dmmapiUrl, null, isEmulator);
	}
	
	/**
	 * Must be called before getParameter, because that method reads the field each time it builds
	 * the map.
	 */
	public void setUniqueID(String uniqueID) {
		mUniqueID = uniqueID;
	}
	
	@Override
	public String getCommand() {
		return USER_CHECK_COMMAND;
	}

	@Override
	public int getMethod() {
		return 1;
	}

	@Override
	public Class<? extends DmmApiResponse> getResponseClass() {
		return DmmUserCheckResponse.class;
	}

	@Override
	public Map<String, String> getParameter() {

		Map<String,String> map = new HashMap<String, String>();
		// exploit_idの指定がない場合は "null" を渡す
		map.put("exploit_id", mUniqueID!=null? mUniqueID : "null");
		// エミュレータからのリクエストの時に"emulator"が渡される
		if(mEmulator){
			map.put("device", "emulator");
		}
		// For id "abc" and an emulator the map is {exploit_id=abc, device=emulator}. For a null id
		// on a real device it is {exploit_id=null} with the text "null", and there is no device
		// key at all.
		return map;
	}
}
