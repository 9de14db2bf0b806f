/*
 * Loads per-application settings from a JSON asset that maps package names to settings objects,
 * and keeps the entry for the running package. Gson fills a private BuildConfig, which callers
 * read through string keys. Typed getters convert those string values. EnvironmentConfig holds
 * separate production and non-production maps from region keys to base URLs. A missing entry for
 * the package gives an empty config, so lookups return null instead of failing.
 */
package com.ixravio.ion.app;

import android.content.Context;

import com.ixravio.ion.gson.IonModel;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * This class loads custom build settings from the buildsettings.json asset file based on a unique application ID.
 * Each application is expected to add a buildsettings.json file describing the configuration for their application.
 */
public class BuildSettings {
    /**
     * Each key must equal the name of the matching BuildConfig field, because Gson maps JSON names
     * to fields and getValue uses the same constants as map keys.
     */
    public static final String FALLBACK_URL = "fallbackUpdateUrl";
    public static final String ENABLE_DEBUG = "enableDebugSettings";
    public static final String SECURE_WINDOW = "secureWindow";
    public static final String BACKOFF_MULTIPLIER = "backoffMultiplier";
    public static final String NUMBER_OF_RETRIES = "numberOfRetries";
    public static final String REQUEST_TIMEOUT = "requestTimeout";
    public static final String ENABLE_WEBVIEW_ALERTS = "enableWebviewAlerts";
    public static final String SSO_AUTHENTICATION = "useSSOAuthentication";
    public static final String KIOSK_APPLICATION = "isKioskApp";
    public static final String ENABLE_ZENVOVO = "enableZenvovoIntegration";
    public static final String ENABLE_CE_MARKING = "enableCEMarking";
    public static final String REQUIRED_MILLENNIUM_RELEASE = "requiredMillenniumRelease";

    private BuildConfig config;

    public BuildSettings(Context context) {
        Gson gson = new Gson();
        InputStream stream = null;
        try {
            stream = context.getAssets().open("buildsettings.json");
        } catch (IOException e) {
            // This fatal error must be thrown since the stream is not present.
            throw new RuntimeException("Must provide buildsettings.json.", e);
        }

        // The anonymous TypeToken subclass keeps the generic Map type at runtime, so Gson builds
        // BuildConfig values and not raw maps.
        Type type = new TypeToken<Map<String, BuildConfig>>() {
        }.getType();
        Map<String, BuildConfig> settings = gson.fromJson(new InputStreamReader(stream), type);
        // Only the entry for this app's package name is used. Entries for other packages in the
        // same file are ignored.
        config = settings.get(context.getPackageName());
        if (config == null) {
            // With an empty config, every getValue call returns null and getEnvironments returns
            // an empty EnvironmentConfig.
            config = new BuildConfig();
        }
    }

    public String getDefaultBaseUrl(boolean prod) {
        return config.getEnvironments().getDefaultBaseUrl(prod);
    }

    public String getValue(String name) {
        return config.getValue(name);
    }

    public Integer getIntegerValue(String name) {
        String value = getValue(name);
        // A missing key gives null. A non-numeric value such as "abc" throws
        // NumberFormatException, while "3" gives 3.
        return value != null ? Integer.valueOf(value) : null;
    }

    public Float getFloatValue(String name) {
        String value = getValue(name);
        // For example, "1.5" gives 1.5f. A missing key gives null, and unparseable text throws
        // NumberFormatException.
        return value != null ? Float.valueOf(value) : null;
    }

    public EnvironmentConfig getEnvironments() {
        return config.getEnvironments();
    }

    /**
     * Gson fills these private fields by reflection, matching each field name to a JSON property
     * of the same name. All values stay strings until a caller converts them.
     */
    private static class BuildConfig extends IonModel {
        /**
         * The map is built lazily from the fields below. If the JSON itself supplies an
         * attributeMap object, Gson fills this field and that map is used as it is.
         */
        private Map<String, String> attributeMap;
        private String fallbackUpdateUrl;
        private String enableDebugSettings;
        private String secureWindow;
        private String numberOfRetries;
        private String requestTimeout;
        private String backoffMultiplier;
        private String enableWebviewAlerts;
        private String useSSOAuthentication;
        private String isKioskApp;
        private String enableZenvovoIntegration;
        private String enableCEMarking;
        private String requiredMillenniumRelease;
        private EnvironmentConfig environments;

        private BuildConfig() {
        }

        /**
         * The map is built on the first call and reused after that. Null fields are skipped
         * because ImmutableMap rejects null values, so an absent setting simply maps to nothing
         * and get returns null.
         */
        public String getValue(String name) {
            if (attributeMap == null) {
                ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
                if (fallbackUpdateUrl != null) {
                    builder.put(FALLBACK_URL, fallbackUpdateUrl);
                }
                if (enableDebugSettings != null) {
                    builder.put(ENABLE_DEBUG, enableDebugSettings);
                }
                if (secureWindow != null) {
                    builder.put(SECURE_WINDOW, secureWindow);
                }
                if (numberOfRetries != null) {
                    builder.put(NUMBER_OF_RETRIES, numberOfRetries);
                }
                if (requestTimeout != null) {
                    builder.put(REQUEST_TIMEOUT, requestTimeout);
                }
                if (backoffMultiplier != null) {
                    builder.put(BACKOFF_MULTIPLIER, backoffMultiplier);
                }
                if (enableWebviewAlerts != null) {
                    builder.put(ENABLE_WEBVIEW_ALERTS, enableWebviewAlerts);
                }
                if (useSSOAuthentication != null) {
                    builder.put(SSO_AUTHENTICATION, useSSOAuthentication);
                }
                if (isKioskApp != null) {
                    builder.put(KIOSK_APPLICATION, isKioskApp);
                }
                if (enableZenvovoIntegration != null) {
                    builder.put(ENABLE_ZENVOVO, enableZenvovoIntegration);
                }
                if (enableCEMarking != null) {
                    builder.put(ENABLE_CE_MARKING, enableCEMarking);
                }
                if (requiredMillenniumRelease != null) {
                    builder.put(REQUIRED_MILLENNIUM_RELEASE, requiredMillenniumRelease);
                }
                attributeMap = builder.build();
            }
            return attributeMap.get(name);
        }

        /**
         * Creates an empty config when the JSON has no environments block, so callers never get
         * null here.
         */
        public EnvironmentConfig getEnvironments() {
            if (environments == null) {
                environments = new EnvironmentConfig();
            }
            return environments;
        }
    }

    public static class EnvironmentConfig extends IonModel {
        private Map<String, String> nonprod;
        private Map<String, String> prod;

        /**
         * The flag picks the production or non-production map. A missing map or an unknown region
         * key both give null.
         */
        public String getRegionUrl(boolean prod, String region) {
            if (prod && this.prod != null) {
                return this.prod.get(region);
            } else if (!prod && nonprod != null) {
                return nonprod.get(region);
            }
            return null;
        }

        public Map<String, String> getEnvironmentUrls(boolean prod) {
            // May return null when the JSON has no map for the chosen environment.
            return prod ? this.prod : nonprod;
        }

        public String getDefaultBaseUrl(boolean prod) {
            // Region key "1" serves as the default. For example, with prod true and a prod map
            // holding "1", that entry's URL is returned.
            return getRegionUrl(prod, "1");
        }
    }
}
