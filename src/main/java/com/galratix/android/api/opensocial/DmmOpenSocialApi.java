/*
 * Defines a chained interface for building and sending OpenSocial requests. Each setter and
 * addParameter overload returns the API object, so calls can be chained before connectSync returns
 * a DmmOpenSocialResponse, or before connectAsync, which returns nothing. Nested enums hold the
 * wire values for method, selector and guid. Builder creates the implementation named by a
 * SupportApi constant by reflection.
 */
package com.galratix.android.api.opensocial;

import com.galratix.android.api.opensocial.error.DmmOpenSocialNotSupportApiException;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequest;
import com.galratix.android.api.opensocial.payment.DmmPaymentApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link DmmOpenSocialApi} はOpenSocial API を呼び出すためのインターフェースを定義したものです。
 */
public interface DmmOpenSocialApi {
	
	enum RequestType {
		Request,
		Batch,
	}
	
	/**
	 * The codes do not follow declaration order, because Put is 2 and Post is 1. Use get(), not
	 * ordinal(): Put.ordinal() is 1 but Put.get() is 2.
	 */
	enum Method {
		Get(0),
		Put(2),
		Post(1),
		Delete(3),
		;
		
		private int method;
		
		private Method(int method) {
			this.method = method;
		}
		
		public int get() {
			return this.method;
		}
	}
	
	enum Selector {
		Self("@self"),
		Friends("@friends"),
		All("@all"),
		;
		
		private String selector;
		
		private Selector(String selector) {
			this.selector = selector;
		}
		
		public String get() {
			return this.selector;
		}
	}
	
	enum Guid {
		Me("@me"),
		;
		
		private String guid;
		
		private Guid(String guid) {
			this.guid = guid;
		}
		
		public String get() {
			return this.guid;
		}
	}
	
	/**
	 * Each constant names the implementation class that Builder creates. getClazz is private but
	 * still reachable from Builder, because both are nested in this interface.
	 */
	enum SupportApi {
		Payment(DmmPaymentApi.class),
		MakeRequest(DmmMakeRequest.class),
		;
		private Class<? extends DmmOpenSocialApi> mClazz;
		
		private <T extends DmmOpenSocialApi> SupportApi(Class<T> clazz) {
			this.mClazz = clazz;
		}
		
		private Class<? extends DmmOpenSocialApi> getClazz() {
			return this.mClazz;
		}
	}
	
	class Builder {
		/**
		 * Returns null for a null api. It throws DmmOpenSocialNotSupportApiException when a
		 * constant has no class, which neither current constant does, since both pass class
		 * literals.
		 */
		public static DmmOpenSocialApi build(SupportApi api) {
			DmmOpenSocialApi realApi = null;
			if (api != null) {
				Class<? extends DmmOpenSocialApi> clazz = api.getClazz();
				if (clazz == null) {
					throw new DmmOpenSocialNotSupportApiException(String.format("%s API is not support.", api.name()));
				}
				try {
					// The implementation must declare a no-argument constructor, or
					// NoSuchMethodException is caught below and null is returned.
					Constructor<? extends DmmOpenSocialApi> constructor = clazz.getDeclaredConstructor();
					// Allows private or package-private constructors to be called from here.
					constructor.setAccessible(true);
					realApi = constructor.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			// Callers must handle null, returned both for a null api and for any of the four
			// reflection failures, which are only printed.
			return realApi;
		}
	}
	
	DmmOpenSocialApi setCallback(DmmOpenSocialCallback callback);
	
	DmmOpenSocialApi setGuid(Guid guid);
	
	DmmOpenSocialApi setGuid(String guid);
	
	DmmOpenSocialApi setId(String id);
	
	DmmOpenSocialApi setSelector(Selector selector);
	
	DmmOpenSocialApi setSelector(String selector);
	
	DmmOpenSocialApi setTag(String tag);
	
	DmmOpenSocialApi addParameter(DmmParameterHelper parameterHelper);

	DmmOpenSocialApi addParameter(String key, Object value);

	DmmOpenSocialApi addParameter(Map<String, Object> parameter);

	DmmOpenSocialApi addParameter(JSONObject jsonObject) throws JSONException;
	
	DmmOpenSocialApi setMethod(Method method);

	DmmOpenSocialApi setRequestType(RequestType reqType);
	
	DmmOpenSocialApi clearParameter();
	
	DmmOpenSocialApi setId(List<String> idList);
	
	DmmOpenSocialApi setId(String[] idArray);
	
	DmmOpenSocialResponse connectSync();

	void connectAsync();
	
	void cancel();
}
