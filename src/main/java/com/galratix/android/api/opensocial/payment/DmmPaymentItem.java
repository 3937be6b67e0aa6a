/*
 * Holds one purchasable item and converts it in both directions. Fluent setters fill the fields,
 * and getParameterMap turns them into a string map for a payment request, keyed by the Field
 * constants. valueOf rebuilds an item from a map parsed out of a payment response, using the same
 * keys.
 */
package com.galratix.android.api.opensocial.payment;

import java.util.HashMap;
import java.util.Map;

public class DmmPaymentItem {

	/**
	 * 決済アイテムキー
	 *
	 */
	public interface Field {
		/** 個数 */
		String QUANTITY = "quantity";
		/** 説明 */
		String DESCRIPTION = "description";
		/** 画像URL */
		String IMAGE_URL = "imageUrl";
		/** アイテム名 */
		String NAME = "itemName";
		/** アイテムID */
		String ID = "itemId";
		/** 単価 */
		String UNIT_PRICE = "unitPrice";
	}

	private String mId;
	private String mName;
	private String mImageUrl;
	private String mDescription;
	/**
	 * Both numbers stay 0 until set, and getParameterMap then sends them as "0".
	 */
	private int mUnitPrice;
	private int mQuantity;

	/**
	 * アイテムIDを設定します。
	 *
	 * @param id
	 * @return
	 */
	public DmmPaymentItem setId(String id) {
		mId = id;
		return this;
	}

	/**
	 * アイテム名を設定します。
	 *
	 * @param name
	 * @return
	 */
	public DmmPaymentItem setName(String name) {
		mName = name;
		return this;
	}

	/**
	 * 画像URLを設定します。
	 *
	 * @param imageUrl
	 * @return
	 */
	public DmmPaymentItem setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
		return this;
	}

	/**
	 * 説明を設定します。
	 *
	 * @param description
	 * @return
	 */
	public DmmPaymentItem setDescription(String description) {
		mDescription = description;
		return this;
	}

	/**
	 * 単価を設定します。
	 *
	 * @param unitPrice
	 * @return
	 */
	public DmmPaymentItem setUnitPrice(int unitPrice) {
		mUnitPrice = unitPrice;
		return this;
	}

	/**
	 * 個数を設定します。
	 *
	 * @param quantity
	 * @return
	 */
	public DmmPaymentItem setQuantity(int quantity) {
		mQuantity = quantity;
		return this;
	}

	/**
	 * Every key is always present; unset strings go in as null values and numbers as decimal text,
	 * so a unit price of 300 becomes "300".
	 */
	Map<String, String> getParameterMap() {
		Map<String, String> map = new HashMap<String, String>();

		map.put(Field.ID, mId);
		map.put(Field.NAME, mName);
		map.put(Field.IMAGE_URL, mImageUrl);
		map.put(Field.DESCRIPTION, mDescription);
		map.put(Field.UNIT_PRICE, Integer.toString(mUnitPrice));
		map.put(Field.QUANTITY, Integer.toString(mQuantity));

		return map;
	}

	/**
	 * All six keys are required: the first missing value or unparsable number returns null, so
	 * callers get either a complete item or none.
	 */
	static DmmPaymentItem valueOf(Map<String, Object> rawData) {
		if (rawData == null) {
			return null;
		}

		DmmPaymentItem item = new DmmPaymentItem();

		Object value = rawData.get(Field.ID);
		if (value == null) {
			return null;
		}
		item.mId = value.toString();

		value = rawData.get(Field.NAME);
		if (value == null) {
			return null;
		}
		item.mName = value.toString();

		value = rawData.get(Field.IMAGE_URL);
		if (value == null) {
			return null;
		}
		item.mImageUrl = value.toString();

		value = rawData.get(Field.DESCRIPTION);
		if (value == null) {
			return null;
		}
		item.mDescription = value.toString();

		value = rawData.get(Field.UNIT_PRICE);
		if (value == null) {
			return null;
		} else {
			try {
				// Parsing goes through toString, so both the Integer 300 and the string "300"
				// work, while a Double 300.0 gives "300.0" and makes the whole item null.
				item.mUnitPrice = Integer.parseInt(value.toString());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		value = rawData.get(Field.QUANTITY);
		if (value == null) {
			return null;
		} else {
			try {
				item.mQuantity = Integer.parseInt(value.toString());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		return item;
	}

	/**
	 * アイテムIDを返却します。
	 *
	 * @return
	 */
	public String getId() {
		return mId;
	}

	/**
	 * アイテム名を返却します。
	 *
	 * @return
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 画像URLを返却します。
	 *
	 * @return
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * 説明を返却します。
	 *
	 * @return
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * 単価を返却します。
	 *
	 * @return
	 */
	public int getUnitPrice() {
		return mUnitPrice;
	}

	/**
	 * 個数を返却します。
	 *
	 * @return
	 */
	public int getQuantity() {
		return mQuantity;
	}

}
