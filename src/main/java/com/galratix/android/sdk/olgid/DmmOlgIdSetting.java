/*
 * Turns a string map of configuration entries into checked SDK settings. The constructor first
 * reads the mode entries: sandbox, emulator, environment and signature key. It then picks a Key
 * naming scheme, Sandbox or Production, and those names decide which map entries supply the
 * application ID, the consumer key and secret, and the client ID and secret. Last, validate throws
 * DmmOlgIdInitializeException when a required value is missing. The nested Key interface also
 * holds the fixed entry names for the mode settings.
 */
package com.galratix.android.sdk.olgid;

import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;

import java.io.Serializable;
import java.util.Map;

public class DmmOlgIdSetting implements Serializable {

    private static final long serialVersionUID = -3012653047308248473L;

    /**
     * Not serialized; only initialize reads it, during construction. A deserialized copy keeps the
     * loaded values but has this field null.
     */
    private transient Key mConfigurationKey = null;

    private String mApplicationID;
    private String mConsumerKey;
    private String mConsumerSecret;
    private String mAuthenticationClientID;
    private String mAuthenticationClientSecret;
    private String mEnvironment;
    private String mOAuthSignaturePublicKey;
    private boolean mIsSandbox = false;
    private boolean mIsAdult = false;
    private boolean mEmulator;

    @SuppressWarnings("WeakerAccess")
    public DmmOlgIdSetting(Map<String, String> configMap) throws DmmOlgIdInitializeException {
        // The comparison ignores case, so "Sandbox" or "SANDBOX" enables sandbox mode, and a
        // missing entry gives false.
        mIsSandbox = Key.DevelopmentMode.Values.SANDBOX.equalsIgnoreCase(configMap.get(Key.DevelopmentMode.Key));
        // Boolean.parseBoolean gives true only for "true" in any case; a missing entry or a value
        // such as "yes" gives false.
        mEmulator = Boolean.parseBoolean(configMap.get(Key.EmulatorBuild.Key));

        String env = configMap.get(Key.EnvironmentMode.Key);

        // Only "stg" or "dev" in any case is kept as given; anything else, including a missing
        // entry or "qa", becomes "prod". For "STG" the stored value stays "STG", and isStaging
        // still returns true because it also ignores case.
        if (Key.EnvironmentMode.Values.STAGING.equalsIgnoreCase(env) ||
                Key.EnvironmentMode.Values.DEVELOPMENT.equalsIgnoreCase(env)) {
            mEnvironment = env;
        } else {
            mEnvironment = Key.EnvironmentMode.Values.PRODUCTION;
        }

        // Optional: stays null when the entry is absent, and validate does not check it.
        mOAuthSignaturePublicKey = configMap.get(Key.OAuthSignaturePublicKey.Key);

        // Order matters here: loadKey needs mIsSandbox from above, and initialize reads the key
        // that loadKey sets.
        loadKey();

        initialize(configMap);
    }

    /**
     * Chooses the entry names for the credentials: sandbox mode reads the entries ending in
     * "Sandbox", and every other mode reads the plain names.
     */
    private void loadKey() {
        if (mIsSandbox) {
            mConfigurationKey = new Sandbox();
        } else {
            mConfigurationKey = new Production();
        }
    }

    /**
     * Looks up each credential under the name the chosen Key gives. In sandbox mode the client ID
     * and secret lookups use a null key.
     */
    private void initialize(Map<String, String> configMap) throws DmmOlgIdInitializeException {
        mApplicationID = configMap.get(mConfigurationKey.getApplicationID());
        mConsumerKey = configMap.get(mConfigurationKey.getConsumerKey());
        mConsumerSecret = configMap.get(mConfigurationKey.getConsumerSecret());
        mAuthenticationClientID = configMap.get(mConfigurationKey.getAuthenticationClientId());
        mAuthenticationClientSecret = configMap.get(mConfigurationKey.getAuthenticationClientSecret());

        validate();
    }

    /**
     * Checks run in a fixed order and throw on the first missing value, so each attempt reports
     * only one problem.
     */
    private void validate() throws DmmOlgIdInitializeException {
        if (mApplicationID == null) {
            throw new DmmOlgIdInitializeException("Application ID is not set, check your Configuration XML.");
        }

        if (mConsumerKey == null) {
            throw new DmmOlgIdInitializeException("Consumer Key is not set, check your Configuration XML.");
        }

        if (mConsumerSecret == null) {
            throw new DmmOlgIdInitializeException("Consumer Secret is not set, check your Configuration XML.");
        }

        // The client ID and secret are required only when neither sandbox nor emulator is set. For
        // example, sandbox off and isEmulator "true" with no client ID passes.
        if (!mIsSandbox && !mEmulator && mAuthenticationClientID == null) {
            throw new DmmOlgIdInitializeException("Authentication Client ID is not set, check your Configuration XML.");
        }

        if (!mIsSandbox && !mEmulator && mAuthenticationClientSecret == null) {
            throw new DmmOlgIdInitializeException("Authentication Client Secret is not set, check your Configuration XML.");
        }
    }

    public String getApplicationID() {
        return mApplicationID;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getAuthenticationClientID() {
        return mAuthenticationClientID;
    }

    public String getAuthenticationClientSecret() {
        return mAuthenticationClientSecret;
    }

    public String getOAuthSignaturePublicKey() {
        return mOAuthSignaturePublicKey;
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    public boolean isAdult() {
        return mIsAdult;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    /**
     * These three checks ignore case. Because the constructor stores only stg or dev (as given) or
     * prod, exactly one of them is true.
     */
    public boolean isStaging() {
        return Key.EnvironmentMode.Values.STAGING.equalsIgnoreCase(mEnvironment);
    }

    public boolean isDevelop() {
        return Key.EnvironmentMode.Values.DEVELOPMENT.equalsIgnoreCase(mEnvironment);
    }

    public boolean isProduction() {
        return Key.EnvironmentMode.Values.PRODUCTION.equalsIgnoreCase(mEnvironment);
    }

    public boolean isEmulator() {
        return mEmulator;
    }

    /**
     * True when the emulator flag is set outside sandbox mode, for example isEmulator "true" with
     * developmentMode absent.
     */
    public boolean isEmulatorProductionBuild() {
        return !isSandbox() && mEmulator;
    }

    /**
     * Each implementation maps the five credential getters to configuration entry names. The
     * nested interfaces hold the fixed names of the mode entries that the constructor reads
     * directly.
     */
    interface Key {

        String getApplicationID();

        String getConsumerKey();

        String getConsumerSecret();

        String getAuthenticationClientId();

        String getAuthenticationClientSecret();

        /**
         * DevelopmentMode Key/Value (Optional)
         */
        interface DevelopmentMode {

            String Key = "developmentMode";

            interface Values {
                String SANDBOX = "sandbox";
            }
        }

        /**
         * EnvironmentMode Key/Value
         */
        interface EnvironmentMode {

            String Key = "environment";

            interface Values {
                String STAGING = "stg";
                String DEVELOPMENT = "dev";
                String PRODUCTION = "prod";
            }
        }

        interface EmulatorBuild {
            String Key = "isEmulator";

            interface Values {
                String ENABLE = "true";
                String DISABLE = "false";
            }
        }

        interface OAuthSignaturePublicKey {
            String Key = "oauthSignaturePublicKey";
        }
    }

    /**
     * Sandbox names for the application ID and consumer credentials. It supplies no names for the
     * client ID or secret.
     */
    static final class Sandbox implements Key {
        public static final String CONSUMER_KEY = "consumerKeySandbox";
        public static final String CONSUMER_SECRET = "consumerSecretSandbox";
        public static final String APP_ID = "appIdSandbox";

        @Override
        public String getApplicationID() {
            return APP_ID;
        }

        @Override
        public String getConsumerKey() {
            return CONSUMER_KEY;
        }

        @Override
        public String getConsumerSecret() {
            return CONSUMER_SECRET;
        }

        @Override
        public String getAuthenticationClientId() {
            return null;
        }

        @Override
        public String getAuthenticationClientSecret() {
            return null;
        }
    }

    /**
     * Names used outside sandbox, including the client ID and secret that validate requires unless
     * the emulator flag is set.
     */
    static final class Production implements Key {
        public static final String APP_ID = "appId";
        public static final String CONSUMER_KEY = "consumerKey";
        public static final String CONSUMER_SECRET = "consumerSecret";
        public static final String AUTHENTICATION_CLIENT_ID = "authenticationClientId";
        public static final String AUTHENTICATION_CLIENT_SECRET = "authenticationClientSecret";

        @Override
        public String getApplicationID() {
            return APP_ID;
        }

        @Override
        public String getConsumerKey() {
            return CONSUMER_KEY;
        }

        @Override
        public String getConsumerSecret() {
            return CONSUMER_SECRET;
        }

        @Override
        public String getAuthenticationClientId() {
            return AUTHENTICATION_CLIENT_ID;
        }

        @Override
        public String getAuthenticationClientSecret() {
            return AUTHENTICATION_CLIENT_SECRET;
        }
    }
}
