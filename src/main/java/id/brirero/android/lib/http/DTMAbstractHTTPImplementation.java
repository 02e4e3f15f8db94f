/*
 * Sends one HTTP call per load and hands back the raw answer. requestBody builds the body first,
 * onBuildRequest wraps it in a builder carrying the method and url, every stored header is added,
 * and the shared OkHttp client runs the call synchronously. A 2xx answer yields the body bytes.
 * Any other status throws DTMHTTPException with the response and its body text.
 */
package id.brirero.android.lib.http;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;

/**
 * Base of the implementations that DTMHTTPRequest creates for each load. A subclass either
 * overrides loadDataFromHttpConnection, or supplies requestBody and onBuildRequest and lets this
 * class send the call.
 */
public abstract class DTMAbstractHTTPImplementation {
    /**
     * Read by the default onBuildRequest when the load runs, so the last value given to setUrl is
     * the one called.
     */
    protected String url;
    private final List<Header> headers = Collections.synchronizedList(new ArrayList<Header>());

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The implementation's own headers, filled in onPrepareRequest. Each entry is sent.
     */
    public List<Header> getHeaders() {
        return headers;
    }

    protected RequestBody requestBody() throws Exception {
        return null;
    }

    /**
     * The default builder sets only the url and ignores requestBody, so it sends OkHttp's default
     * GET. A subclass with a body must set the method itself.
     */
    protected Request.Builder onBuildRequest(@Nullable RequestBody requestBody) throws Exception {
        return new Request.Builder().url(url);
    }

    protected byte[] loadDataFromHttpConnection() throws Exception {
        // The body is built before the builder, so a failure in requestBody throws before any
        // connection is opened.
        Request.Builder builder = onBuildRequest(requestBody());

        // addHeader keeps earlier values, so two entries named X-Tag go out as two header lines.
        for (Header header : getHeaders()) {
            builder.addHeader(header.getName(), header.getValue());
        }

        // execute() blocks the calling thread until the whole answer has arrived.
        Response response = DTMHTTPClient.getInstance().getOkHttpClient().newCall(builder.build()).execute();

        // Only 2xx codes return the body bytes. Anything else throws with the status code and the
        // error body text.
        if (response.code() >= 200 && response.code() < 300) {
            return response.body().bytes();
        } else {
            throw new DTMHTTPException(response, response.body().string());
        }
    }
}
