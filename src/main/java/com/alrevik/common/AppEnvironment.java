package com.alrevik.common;

import com.alrevik.common.network.AppHttpClient;

/**
 * Values shared by every request: server urls, user agent, language and the one HTTP client.
 * GeroAccelerometerServiceUtils sets them once, then calls initialize.
 */
public final class AppEnvironment {

    private static String language;
    private static String userAgent;
    private static String baseUrl;
    private static String uploadBaseUrl;
    // Off by default; AppLog prints only while it is on.
    private static boolean debugMode;
    private static AppHttpClient httpClient;

    /**
     * Builds the shared client with the user agent set before; 30 s read timeout, 10 connections.
     */
    public static void initialize() {
        httpClient = AppHttpClient.createClient(30 * 1000, 10, userAgent);
    }

    public static AppHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Sent as the Accept-Language header, e.g. "en_US".
     */
    public static void setLocale(final String locale) {
        language = locale;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setUserAgent(final String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setCloudUrl(final String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setUploadUrl(final String url) {
        uploadBaseUrl = url;
    }

    public static String getUploadBaseUrl() {
        return uploadBaseUrl;
    }

    public static void setDebugMode(final boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }
}
