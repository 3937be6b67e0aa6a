package com.galratix.android.sdk.olgid;

import android.app.Application;

/**
 * OAuth認証を利用する際に、Applicationクラスを継承するためのクラスです.
 * AndroidManifest.xmlのApplication Nameに設定して下さい.
 */
public abstract class DmmOlgIdApplication extends Application {

    /**
     * Initialization runs in Application.onCreate so DmmOlgId.getInstance works before any
     * Activity starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Chooses between XML configuration and the getter values; only the chosen path's abstract
        // methods are read.
        if (isUseConfigurationXML()) {
            DmmOlgId.initializeSDK(this, getConfigurationXMLResourceID());
        } else {
            // No signature public key is passed from here; isEmulator is, so a subclass can
            // override it.
            DmmOlgId.initializeSDK(this,
                    getApplicationID(),
                    getConsumerKey(),
                    getConsumerSecret(),
                    getClientID(),
                    getClientSecret(),
                    getRedirectURL(),
                    getBuildEnvironment(),
                    getDevelopmentMode(),
                    null,
                    isEmulator());
        }
    }

    /**
     * Whether the SDK is configured from a configuration XML resource.
     * @return true to use the configuration XML
     */
    protected abstract boolean isUseConfigurationXML();

    /**
     * Get Configuration XML resource id. Only setting it if use configuration XML.
     * @return xml resource id (e.g. R.xml.config)
     */
    protected abstract int getConfigurationXMLResourceID();


    /**
     * Gets application id.
     * @return the application id
     */
    protected abstract String getApplicationID();
    /**
     * Gets consumer key.
     * @return the consumer key
     */
    protected abstract String getConsumerKey();

    /**
     * Gets consumer secret.
     * @return the consumer secret
     */
    protected abstract String getConsumerSecret();

    /**
     * Gets client id.
     * @return the client id
     */
    protected abstract String getClientID();

    /**
     * Gets client secret.
     * @return the client secret
     */
    protected abstract String getClientSecret();

    /**
     * Gets redirect url.
     * @return the redirect url
     */
    protected abstract String getRedirectURL();

    /**
     * You can set 'prod', 'stg' or 'dev'.<br>
     * If the build_environment is null it is treated as prod.
     * @return the build environment
     */
    protected String getBuildEnvironment() {
        // Null is mapped to prod by DmmOlgIdSetting, and so is any value other than stg or dev.
        return null;
    };

    /**
     * Is emulator?
     * @return default : false, true = Emulator version
     */
    protected boolean isEmulator() {
        return false;
    };

    /**
     * You can set null or 'sandbox'(if you want to test)<br>
     * If the developmentMode is null it is treated as Production.
     * @return the development mode
     */
    protected String getDevelopmentMode() {
        return null;
    };


}
