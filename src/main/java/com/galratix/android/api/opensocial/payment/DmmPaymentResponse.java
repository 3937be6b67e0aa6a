/*
 * Reads a payment API reply into fields and records whether the reply had a complete shape. The
 * constructor hands the JSON to parse, which needs an "entry" object with paymentId and status. It
 * then accepts one of two forms: with a transactionUrl it also needs orderedTime, and without one
 * it needs message and a paymentItems list. Only a finished form sets the flag that isSuccess
 * returns, so on failure getters can still return values read before parsing stopped.
 */
package com.galratix.android.api.opensocial.payment;

import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DmmPaymentResponse {

	/**
	 * 決済レスポンスデータのキー
	 *
	 */
	public interface Keys {
		/** ルートキー */
		String Root = "entry";
		/** 決済ID */
		String PaymentId = "paymentId";
		/** 決済ステータス */
		String Status = "status";
		/** 注文日時 */
		String OrderedTime = "orderedTime";
		/** トランザクションURL */
		String TransactionURL = "transactionUrl";
		/** ユーザーに見せるためのメッセージ */
		String Message = "message";
		/** 決済アイテム */
		String PaymentItems = "paymentItems";
	}

	private String mPaymentId;
	private DmmPaymentStatus mStatus;
	private String mTransactionUrl;
	private String mOrderedTime;
	private String mMessage;
	private List<DmmPaymentItem> mPaymentItems;
	private boolean mPaymentResponse;

	/**
	 * A null response or null JSON leaves every field unset and isSuccess false.
	 */
	public DmmPaymentResponse(DmmOpenSocialResponse response) {
		JSONObject json;
		if (response != null && (json = response.getJson()) != null) {
			parse(json);
		}
	}

	private void parse(JSONObject json) {
		try {
			// A missing "entry" key throws JSONException, which is caught below, so the reply
			// counts as failed.
			Object entry = json.get(Keys.Root);
			if (!(entry instanceof JSONObject)) {
			    return;
			}
			
            Map<String, Object> rawData = Util.convertJsonToMap((JSONObject) entry);

			Object value = rawData.get(Keys.PaymentId);
			if (value == null) {
				return;
			}

			mPaymentId = value.toString();

			value = rawData.get(Keys.Status);
			if (value == null) {
				return;
			}

			// A non-numeric status throws and fails parsing, while an unknown number such as 9
			// maps to Error.
			mStatus = DmmPaymentStatus.valueOf(Integer.parseInt(value.toString()));

			value = rawData.get(Keys.TransactionURL);
			if (value != null) {
				mTransactionUrl = value.toString();
			}

			if (mTransactionUrl == null) {
				value = rawData.get(Keys.Message);
				if (value == null) {
					return;
				}

				mMessage = value.toString();

				value = rawData.get(Keys.PaymentItems);
				if (!(value instanceof List<?>)) {
					return;
				}

				List<?> values = (List<?>) value;
				mPaymentItems = new ArrayList<DmmPaymentItem>(values.size());

				// Entries that are not maps, or that valueOf rejects, are dropped silently; the
				// reply still succeeds with the remaining items, possibly none.
				for (Object item : values) {
					if (item instanceof Map<?, ?>) {
						@SuppressWarnings("unchecked")
						DmmPaymentItem paymentItem = DmmPaymentItem.valueOf((Map<String, Object>) item);
						if (paymentItem != null) {
							mPaymentItems.add(paymentItem);
						}
					}
				}
			} else {
				value = rawData.get(Keys.OrderedTime);
				if (value == null) {
					return;
				}

				mOrderedTime = value.toString();
			}
			mPaymentResponse = true;
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * 決済に成功したかどうかを判定します。
	 *
	 * @return
	 */
	public boolean isSuccess() {
		return mPaymentResponse;
	}

	/**
	 * 決済IDを取得します。
	 *
	 * @return
	 */
	public String getPaymentId() {
		return mPaymentId;
	}

	/**
	 * 決済ステータスを取得します。
	 *
	 * @return
	 */
	public DmmPaymentStatus getStatus() {
		return mStatus;
	}

	/**
	 * トランザクションURLを取得します。
	 *
	 * @return
	 */
	public String getTransactionUrl() {
		return mTransactionUrl;
	}

	/**
	 * 注文時間を取得します。
	 *
	 * @return
	 */
	public String getOrderedTime() {
		return mOrderedTime;
	}

	/**
	 * 注文した商品情報一覧を取得します。
	 *
	 * @return
	 */
	public List<DmmPaymentItem> getPaymentItems() {
		// Returns a fresh list, empty when no items were parsed, so callers cannot change the
		// stored one.
		return mPaymentItems != null ? new ArrayList<DmmPaymentItem>(mPaymentItems) :
			new ArrayList<DmmPaymentItem>();
	}

	/**
	 * ユーザーに見せるためのメッセージを取得します。
	 *
	 * @return メッセージ
	 */
	public String getMessage() {
		return mMessage;
	}
}
