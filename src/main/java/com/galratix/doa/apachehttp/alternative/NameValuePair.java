/*
 * A read-only name and value, used by ApiConnect as form parameters.
 */
package com.galratix.doa.apachehttp.alternative;

/**
 * 名前と値の組（Apache HttpClient の同名の型の代わり）。
 */
public interface NameValuePair {

	String getName();

	String getValue();
}
