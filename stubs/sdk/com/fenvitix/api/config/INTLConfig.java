package com.fenvitix.api.config;

import android.app.Activity;

import com.fenvitix.api.INTLSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the international SDK's settings (outside SDK, not rebuilt): KEY = VALUE lines of
 * the file INTLConfig.ini in the app's assets, read once the SDK holds the game activity. A host
 * (a test) may set a value over the file's with {@link #set}.
 */
public class INTLConfig {
    public static final String FILE = "INTLConfig.ini";
    private static Map<String, String> sValues;
    private static final Map<String, String> sOverrides = new HashMap<>();

    public static synchronized String getConfig(String key, String defaultValue) {
        if (sOverrides.containsKey(key)) {
            return sOverrides.get(key);
        }
        Map<String, String> values = load();
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    public static synchronized void set(String key, String value) {
        sOverrides.put(key, value);
    }

    private static Map<String, String> load() {
        if (sValues != null) {
            return sValues;
        }
        Map<String, String> values = new HashMap<>();
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            return values;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open(FILE), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.trim().startsWith("#")) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            android.util.Log.w("INTLConfig", "no " + FILE + " in the assets: " + e);
        }
        sValues = values;
        return values;
    }
}
