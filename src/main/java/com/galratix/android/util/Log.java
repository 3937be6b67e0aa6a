package com.galratix.android.util;

import com.galratix.android.sdk.olgid.DmmOlgId;

/**
 * Log出力クラス
 */
public class Log {

	/**
	 * コンストラクタ.
	 */
	private Log() {
		// インスタンス化禁止
	}

	/**
	 * ログ出力
	 * 
	 * @param msg ログメッセージ
	 */
	public static void d( final String msg ) {
		// Logging must never throw into the caller, so any failure, including getting the DmmOlgId
		// instance, is swallowed.
		try {
			// サンドボックスの場合のみ出力
			if ( DmmOlgId.getInstance().isSandbox() ) {
				android.util.Log.d( "com.galratix.asdk.olgid", msg );
			}
		} catch ( final Throwable th ) {
			// エラーは握りつぶす
		}
	}
}
