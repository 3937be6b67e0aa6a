/*
 * Checks that accept null; isBlank also counts whitespace-only strings, so "  " is blank but not
 * empty.
 */
package com.galratix.doa.util;

/**
 * 文字列ユーティリティ。null を空として扱う。
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
