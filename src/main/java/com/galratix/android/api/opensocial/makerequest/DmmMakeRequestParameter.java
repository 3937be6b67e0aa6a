package com.galratix.android.api.opensocial.makerequest;

import com.galratix.android.api.opensocial.DmmParameterHelper;
import com.galratix.android.api.opensocial.error.DmmOpenSocialNotSupportMethodException;

import java.util.HashMap;
import java.util.Map;

public class DmmMakeRequestParameter implements DmmParameterHelper {
    private Map<String, String> mPostData = new HashMap<>();
    private String mCallbackUrl;
    private String mSignaturePublicKey;

    @Override
    public Map<String, Object> getParameterMap() {
        throw new DmmOpenSocialNotSupportMethodException("getParameterMap method is not supported in this class");
    }

    /**
     * Add post data to api.<br/>
     *
     * @param key   post data key name
     * @param value post data value
     * @return this instance
     */
    public synchronized DmmMakeRequestParameter addPostData(String key, String value) {
        // A null value is stored, but DmmMakeRequest.addPostData skips null values, so the key is
        // never sent.
        if (key != null) {
            mPostData.put(key, value);
        }
        return this;
    }

    /**
     * Add post data to api.
     *
     * @param postDataMap post data map
     * @return this instance
     */
    public synchronized DmmMakeRequestParameter addPostData(Map<String, Object> postDataMap) {
        if (postDataMap != null) {
            for (String key : postDataMap.keySet()) {
                Object obj = postDataMap.get(key);
                // Only String, Number and Boolean values are kept, converted with toString; nulls
                // and other types are silently dropped.
                if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
                    addPostData(key, obj.toString());
                }
            }
        }

        return this;
    }

    /**
     * Clear post data.
     *
     * @return this instance
     */
    public synchronized DmmMakeRequestParameter clearPostData() {
        mPostData.clear();
        return this;
    }

    /**
     * Return copy of a post data map.
     */
    synchronized Map<String, String> getPostData() {
        // A copy, so DmmMakeRequest can merge it without holding this lock or seeing later
        // changes.
        return new HashMap<>(mPostData);
    }

    /**
     * Set oauth signature publickey.
     *
     * @param oAuthSignaturePublicKey OAuthSignaturePublicKey
     * @return this instance
     */
    public DmmMakeRequestParameter setOAuthSignaturePublicKey(String oAuthSignaturePublicKey) {
        this.mSignaturePublicKey = oAuthSignaturePublicKey;
        return this;
    }

    /**
     * Return set signature public key.
     */
    String getSignaturePublicKey() {
        return mSignaturePublicKey;
    }

    /**
     * Set api callback url.
     *
     * @param callbackUrl api callback url
     * @return this instance
     */
    public DmmMakeRequestParameter setCallbackUrl(String callbackUrl) {
        mCallbackUrl = callbackUrl;
        return this;
    }

    /**
     * Return set callback url.
     */
    String getCallbackUrl() {
        return mCallbackUrl;
    }
}
