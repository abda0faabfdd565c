package com.welvelin.dpns.client.android;

import android.text.TextUtils;

/**
 * The push server's URLs: the custom servers of the preferences where they are set, else the
 * default hosts.
 */
class DPNSApiHelper {

    private static final String DEFAULT_API_SERVER = "https://api.service.example/";
    private static final String DEFAULT_PING_SERVER = "https://ping.service.example/";

    /**
     * Preference key of a custom configuration host, in the form of the default
     * "https://config.service.example/configurations/".
     */
    static final String KEY_CUSTOM_CONFIGURATION_SERVER = "customConfigurationServer";

    private final DPNSGlobalPreferences preferences;

    private DPNSApiHelper(final DPNSGlobalPreferences preferences) {
        this.preferences = preferences;
    }

    static DPNSApiHelper getInstance(final DPNSGlobalPreferences preferences) {
        return new DPNSApiHelper(preferences);
    }

    /**
     * @return The base of the registrations, to which the registration id is appended.
     */
    String getBaseUrl() {
        return getUrl("registrations/");
    }

    String getUrl(final String path) {
        return serverOrDefault(preferences.getCustomServer(), DEFAULT_API_SERVER) + path;
    }

    String getPingUrl(final String path) {
        return serverOrDefault(preferences.getCustomPingServer(), DEFAULT_PING_SERVER) + path;
    }

    String getConfigurationUrl(final String defaultUrl) {
        return serverOrDefault(preferences.getString(KEY_CUSTOM_CONFIGURATION_SERVER, null), defaultUrl);
    }

    private static String serverOrDefault(final String server, final String defaultServer) {
        return TextUtils.isEmpty(server) ? defaultServer : server;
    }
}
