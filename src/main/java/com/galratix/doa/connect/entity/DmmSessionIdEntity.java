/*
 * Adds the unique ID and secure ID of an issued session to the common result fields, all set
 * through plain setters.
 */
package com.galratix.doa.connect.entity;

/**
 * セッションID発行の結果。
 */
public class DmmSessionIdEntity extends ApiResult {

	private String uniqueId;
	private String secureId;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getSecureId() {
		return secureId;
	}

	public void setSecureId(String secureId) {
		this.secureId = secureId;
	}
}
