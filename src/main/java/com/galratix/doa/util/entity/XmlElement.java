/*
 * A mutable pair read and written only through its accessors; both fields start null.
 */
package com.galratix.doa.util.entity;

/**
 * 設定XMLの要素（キーと値）。
 */
public class XmlElement {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
