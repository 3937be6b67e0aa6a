/*
 * Holds the result of an OpenSocial call as a serializable value: kind, HTTP status, JSON body and
 * cause. The JSON body is kept both as a transient JSONObject and as the map from
 * Util.convertJsonToMap. The map is what gets serialized, and getJson rebuilds the JSONObject from
 * it when needed. setFrom copies another response field by field.
 */
package com.galratix.android.api.opensocial;

import com.galratix.android.util.Util;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmOpenSocialResponse implements Serializable {
	
	private static final long serialVersionUID = -2993775661007944927L;
	
	public enum Kind {
		Success,
		Failure,
		Cancel,
	}

	private Kind mKind;
	private int mHttpStatus;
	/**
	 * JSONObject does not implement Serializable, so this field is transient. After
	 * deserialization it is null until getJson rebuilds it from mJsonInternal.
	 */
	private transient JSONObject mJsonResponse;
	private Throwable mCause;
	private Map<String, Object> mJsonInternal;

	/**
	 * mKind is null until setKind runs, so a new response answers false to all three is* checks.
	 */
	public boolean isSuccess() {
		return this.mKind == Kind.Success;
	}

	public boolean isCancel() {
		return this.mKind == Kind.Cancel;
	}

	public boolean isFailure() {
		return this.mKind == Kind.Failure;
	}

	public Kind getKind() {
		return this.mKind;
	}

	public int getHttpStatusCode() {
		return this.mHttpStatus;
	}

	public JSONObject getJson() {
		if (this.mJsonResponse == null && this.mJsonInternal != null) {
			// The object is rebuilt at most once and then cached; a later setJsonResponse replaces
			// the cached one.
			this.mJsonResponse = new JSONObject(mJsonInternal);
		}
		return this.mJsonResponse;
	}

	public Throwable getCause() {
		return this.mCause;
	}
	
	public void setKind(Kind kind) {
		this.mKind = kind;
	}
	
	public void setHttpStatus(int httpStatusCode) {
		this.mHttpStatus = httpStatusCode;
	}
	
	public void setJsonResponse(JSONObject jsonResponse) {
		try {
			// The map copy is made as the JSON is stored, so the serialized form carries the same
			// content.
			mJsonInternal = Util.convertJsonToMap(jsonResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mJsonResponse = jsonResponse;
	}
	
	public void setCause(Throwable th) {
		this.mCause = th;
	}
	
	public void setFrom(DmmOpenSocialResponse response) {
		if (response == null) {
			return;
		}
		setKind(response.getKind());
		setHttpStatus(response.getHttpStatusCode());
		// The JSON is read through getJson, so a source that was deserialized has its object
		// rebuilt before the copy.
		setJsonResponse(response.getJson());
		setCause(response.getCause());
	}
}
