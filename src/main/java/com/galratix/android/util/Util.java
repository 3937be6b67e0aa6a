/*
 * Collects static helpers that share no state. Two manifest queries resolve an Intent through
 * PackageManager and keep only activities from the caller's own package. SHA-1 hashing renders
 * digests as lowercase hex and also builds a time-salted user hash. Other helpers convert org.json
 * trees into plain Maps and Lists, find the launcher intent and check for the main thread. The
 * manifest, map and launcher helpers return false, an empty collection or null for null arguments.
 */
package com.galratix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ内で使う共通の機能
 */
public final class Util {

	/** インスタンス化禁止. */
	private Util() {

	}

	/**
	 * マニフェストで指定されたActivityが存在するかチェック
	 * 
	 * @param context コンテキスト
	 * @param intent インテント
	 * @param activityClass アクティビティ
	 * @return 存在する場合にtrue
	 */
	public static boolean isDefinedSpecifiedActivityInManifest( final Context context, final Intent intent, final Class<? extends Activity> activityClass ) {
		if ( ( context == null ) || ( intent == null ) || ( activityClass == null ) ) {
			return false;
		}

		final PackageManager packageManager = context.getPackageManager();
		final String packageName = context.getPackageName();
		final List<ResolveInfo> infoList = packageManager.queryIntentActivities( intent, PackageManager.GET_RESOLVED_FILTER );
		if ( infoList == null ) {
			return false;
		}

		final Iterator<ResolveInfo> iterator = infoList.iterator();
		while ( iterator.hasNext() ) {
			final ResolveInfo info = iterator.next();
			if ( info == null ) {
				continue;
			}

			final ActivityInfo activity = info.activityInfo;

			// アプリケーションが違う場合には無意味なので判定は外す
			final String name = ( activity != null ) ? activity.applicationInfo.packageName : null;
			// Calling equals on packageName lets a null name from a missing activityInfo skip the
			// entry.
			if ( !packageName.equals( name ) ) {
				continue;
			}

			// Activityの存在を確認
			if ( activityClass.getName().equals( activity.name ) ) {
				// 見つかった
				return true;
			}
		}

		return false;
	}

	/**
	 * マニフェストで指定されたActivityを取得
	 * 
	 * @param context コンテキスト
	 * @param intent インテント
	 * @return アクティビティクラスのリスト
	 */
	public static List<String> getSpecifiedActivityInManifest( final Context context, final Intent intent ) {
		// Unlike the check above, this returns the name of every matching activity from the own
		// package; the list may be empty but is never null.
		final List<String> result = new ArrayList<String>();
		if ( ( context == null ) || ( intent == null ) ) {
			return result;
		}

		final PackageManager packageManager = context.getPackageManager();
		final String packageName = context.getPackageName();
		final List<ResolveInfo> infoList = packageManager.queryIntentActivities( intent, PackageManager.GET_RESOLVED_FILTER );
		if ( infoList == null ) {
			return result;
		}

		final Iterator<ResolveInfo> iterator = infoList.iterator();
		while ( iterator.hasNext() ) {
			final ResolveInfo info = iterator.next();
			if ( info == null ) {
				continue;
			}

			final ActivityInfo activity = info.activityInfo;

			// アプリケーションが違う場合には無意味なので判定は外す
			final String name = ( activity != null ) ? activity.applicationInfo.packageName : null;
			if ( packageName.equals( name ) ) {
				// 見つかった
				result.add( activity.name );
			}
		}

		return result;
	}

	/**
	 * ユーザーハッシュの作成.
	 * 
	 * @param userID DMM ID
	 * @return ユーザーハッシュ
	 */
	public static String createUserHash( final String userID ) {
		final Date date = new Date();
		// Appending the current time as fourteen digits, year through second, makes the hash
		// change from one second to the next for the same user ID.
		final String string = userID + new SimpleDateFormat( "yyyyMMddkkmmss" ).format( date );

		String userHash = "";
		try {
			// Exceptions are only printed, which leaves the empty string as the result.
			userHash = Util.getHash( string );
		} catch ( final Exception e ) {
			e.printStackTrace();
		}

		return userHash;
	}

	/**
	 * ハッシュ値取得
	 * 
	 * @param string 変換対象文字列
	 * @return ハッシュ値
	 */
	public static String getHash( final String string ) {
		String result = "";

		try {
			// インスタンス生成
			final MessageDigest md = MessageDigest.getInstance( "SHA-1" );

			// ダイジェスト化
			md.update( string.getBytes() );
			final byte[] byteData = md.digest();

			// 文字列に変換
			for ( final byte b : byteData ) {
				// Maps the signed byte to 0..255, e.g. -1 becomes 255 and 10 stays 10.
				final int i = ( b >= 0 ) ? b : ( b + 256 );

				// Values below 16 get a leading zero so each byte yields exactly two hex digits,
				// e.g. 10 gives 0a; the 20-byte SHA-1 digest thus becomes 40 characters.
				if ( i < 16 ) {
					result += "0" + Integer.toString( i, 16 );
				} else {
					result += Integer.toString( i, 16 );
				}
			}
		} catch ( final NoSuchAlgorithmException nsae ) {
			// An unavailable algorithm is reported only by a stack trace and an empty return
			// value.
			nsae.printStackTrace();
		}

		return result;
	}

	/**
	 * JSONObject から Map へ変換
	 * 
	 * @param jsonObject JSONObject
	 * @return Map
	 * @throws JSONException
	 */
	public static Map<String, Object> convertJsonToMap( final JSONObject jsonObject ) throws JSONException {
		final Map<String, Object> map = new HashMap<String, Object>();
		if ( jsonObject == null ) {
			return map;
		}
		final Iterator<String> keys = jsonObject.keys();
		while ( keys.hasNext() ) {
			final String key = keys.next();
			Object value = jsonObject.get( key );
			// Nested objects and arrays are converted recursively, so the result holds only Maps,
			// Lists and leaf values; JSONObject.NULL is kept as is.
			if ( value instanceof JSONObject ) {
				value = Util.convertJsonToMap( (JSONObject) value );
			} else if ( value instanceof JSONArray ) {
				value = Util.convertJsonArrayToList( (JSONArray) value );
			}
			map.put( key, value );
		}
		return map;
	}

	/**
	 * JSONArray から List へ変換
	 * 
	 * @param jsonArray JSONArray
	 * @return List
	 * @throws JSONException
	 */
	public static List<Object> convertJsonArrayToList( final JSONArray jsonArray ) throws JSONException {
		final List<Object> list = new ArrayList<Object>();
		// Elements keep their index order, and nested containers are converted the same way as in
		// convertJsonToMap.
		for ( int i = 0; i < jsonArray.length(); ++i ) {
			Object value = jsonArray.get( i );
			if ( value instanceof JSONObject ) {
				value = Util.convertJsonToMap( (JSONObject) value );
			} else if ( value instanceof JSONArray ) {
				value = Util.convertJsonArrayToList( (JSONArray) value );
			}
			list.add( value );
		}
		return list;
	}

	/**
	 * 起動用のIntent取得
	 * 
	 * @param context アプリケーションコンテキスト
	 * @return インテント
	 */
	public static Intent findLauncherIntent( final Context context ) {
		if ( context == null ) {
			return null;
		}

		// Also returns null when the package declares no launcher activity.
		return context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
	}

	/**
	 * UIThread判定処理
	 * 
	 * @return UIThreadの場合でtrue、その他の場合はfalse
	 */
	public static boolean isUIThread() {
		// Comparing the main looper's thread with the current thread tells whether the caller runs
		// on the UI thread.
		final Looper myLooper = Looper.getMainLooper();
		return myLooper.getThread() == Thread.currentThread();
	}
}
