/*
 * Eager static singleton: the OkHttpClient is built when the class loads and is never replaced, so
 * every caller gets the same instance.
 */
package id.brirero.android.lib.http;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient that every request and implementation reuses, so all calls share its
 * connection pool and dispatcher.
 */
public class DTMHTTPClient {
    private static final DTMHTTPClient INSTANCE = new DTMHTTPClient();

    private final OkHttpClient okHttpClient = new OkHttpClient();

    private DTMHTTPClient() {
    }

    public static DTMHTTPClient getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
