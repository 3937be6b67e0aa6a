/*
 * Sends a fire-and-forget page-view GET request. send builds a query from the app ID, the user ID
 * and a device value chosen by the emulator flag, then appends it to a fixed base URL. It queues a
 * Volley StringRequest whose success and error callbacks both discard their input. Nothing is sent
 * in sandbox mode or when an argument is null. The nested Param interfaces only hold query keys
 * and device values.
 */
package com.galratix.android.sdk.olgid.report;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Locale;

/**
 * ページビュー送信処理.
 */
public class DmmPageView {

	/**
	 * Groups the query-string key names; send uses only AppID, UserID and Device, and of the
	 * device values it chooses only Emulator or AndroidApplication.
	 */
	private interface Param {
		public interface AppID {

			/** ゲームＩＤのキー. */
			public static final String Key = "app_id";

		}

		public interface UserID {

			/** ユーザハッシュのキー. */
			public static final String Key = "user_id";

		}

		public interface Device {

			/** デバイスのキー. */
			public static final String Key = "device";

			/** デバイス名 値. */
			public enum Values {
				/** パソコン. */
				PC( "pc" ),
				/** スマートフォンWEB. */
				SmartPhoneBrowser( "sp" ),
				/** スマートフォンアプリ. */
				AndroidApplication( "android_app" ),
				/** エミュレータ. */
				Emulator( "emulator" );

				/** デバイス名. */
				private String	device	= null;

				/**
				 * コンストラクタ.
				 * 
				 * @param device デバイス名
				 */
				private Values( String device ) {
					this.device = device;
				}

				/**
				 * デバイス名取得.
				 * 
				 * @return デバイス名
				 */
				public String getValue() {
					return this.device;
				}

				/**
				 * デバイス名取得.
				 * 
				 * @return デバイス名
				 */
				@Override
				public String toString() {
					return this.getValue();
				}
			}

		}
	}

	/** ページビューAPIのベースURL. */
	private static final String	PageViewSendView	= "https://pageview-log.example/freegame_app_access.php";

	/** コンストラクタ. */
	private DmmPageView() {

	}

	/**
	 * ページビューの送信.
	 * 
	 * @param appID ゲームID
	 * @param userID ＤＭＭＩＤ
	 * @param emulator エミュレータの場合にはtrue
	 * @param requestQueue リクエストキュー
	 * @param sandbox サンドボックス
	 */
	public static void send( final String appID, final String userID, final boolean emulator, final RequestQueue requestQueue, final boolean sandbox ) {
		if ( sandbox ) {
			// サンドボックスの場合何も行わない
			return;
		}

		// Returns silently, so callers get no signal that nothing was sent.
		if ( ( appID == null ) || ( userID == null ) || ( requestQueue == null ) ) {
			// 必要なデータが揃っていない
			return;
		}

		// URLを組み立てる
		final StringBuilder sb = new StringBuilder();

		// ベースURLを追加
		sb.append( PageViewSendView );

		// ゲームIDを追加
		sb.append( String.format( Locale.ENGLISH, "?%s=%s", Param.AppID.Key, appID ) );

		// ユーザハッシュを追加
		sb.append( String.format( Locale.ENGLISH, "&%s=%s", Param.UserID.Key, userID ) );

		// デバイスを追加
		final DmmPageView.Param.Device.Values	value = ( emulator ) ? DmmPageView.Param.Device.Values.Emulator : DmmPageView.Param.Device.Values.AndroidApplication;
		// For appID "12", userID "ab" and emulator false, the query part becomes
		// ?app_id=12&user_id=ab&device=android_app; Locale.ENGLISH keeps the formatting
		// independent of the device locale.
		sb.append( String.format( Locale.ENGLISH, "&%s=%s", Param.Device.Key, value.getValue() ) );

		// GETリクエスト生成
		final StringRequest	request = new StringRequest( com.android.volley.Request.Method.GET, sb.toString(), new Response.Listener<String>() {

			/**
			 * レスポンス.
			 */
			@Override
			public void onResponse( final String response ) {
				// レスポンスは不要
			}

		}, new Response.ErrorListener() {

			/**
			 * エラーハンドリング.
			 */
			@Override
			public void onErrorResponse( final VolleyError error ) {
				// エラーは握りつぶす
			}

		} );

		// リクエスト送信
		requestQueue.add( request );
	}

}
