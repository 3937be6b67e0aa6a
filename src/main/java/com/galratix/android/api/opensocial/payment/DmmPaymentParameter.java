/*
 * Collects the items, callback URL and message for a payment. getParameterMap exposes them as one
 * map keyed by the Field constants, with the items nested as a list of string maps.
 */
package com.galratix.android.api.opensocial.payment;

import com.galratix.android.api.opensocial.DmmParameterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmmPaymentParameter implements DmmParameterHelper {

	/**
	 * 決済パラメータキー
	 */
	public interface Field {
		/** アイテムリスト */
		String ITEMS = "paymentItems";
		/** 遷移先URL */
		String CALLBACK_URL = "callbackUrl";
		/** ユーザーへのメッセージ */
		String MESSAGE = "message";
	}

	/**
	 * Created up front so addItem never needs a null check; null items are accepted here and
	 * skipped when the map is built.
	 */
	private List<DmmPaymentItem> mPaymentItems = new ArrayList<DmmPaymentItem>();
	private String mCallbackUrl;
	private String mMessage;

	/**
	 * 商品を追加します。
	 *
	 * @param item
	 * @return
	 */
	public DmmPaymentParameter addItem(DmmPaymentItem item) {
		mPaymentItems.add(item);
		return this;
	}

	/**
	 * 遷移先URLを設定します。
	 *
	 * @param url
	 * @return
	 */
	public DmmPaymentParameter setCallbackUrl(String url) {
		mCallbackUrl = url;
		return this;
	}

	/**
	 * ユーザーへのメッセージを設定します。
	 *
	 * @param message
	 * @return
	 */
	public DmmPaymentParameter setMessage(String message) {
		mMessage = message;
		return this;
	}

	@Override
	public Map<String, Object> getParameterMap() {
		Map<String, Object> map = new HashMap<String, Object>();

		// Both keys are set even when their values are null.
		map.put(Field.CALLBACK_URL, mCallbackUrl);
		map.put(Field.MESSAGE, mMessage);

		// Items keep the order they were added in, and an empty list is still put under
		// paymentItems.
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (DmmPaymentItem item : mPaymentItems) {
			if (item != null) {
				items.add(item.getParameterMap());
			}
		}

		map.put(Field.ITEMS, items);

		return map;
	}
}
