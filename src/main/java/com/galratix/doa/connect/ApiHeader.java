/*
 * One request header name and value; ApiConnect sends it after its form content type.
 */
package com.galratix.doa.connect;

/**
 * リクエストヘッダー。
 */
public class ApiHeader {

	private final String name;
	private final String value;

	public ApiHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
