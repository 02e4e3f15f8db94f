/*
 * Sends an HTTP PUT through the shared OkHttp client with collected name/value pairs as a
 * URL-encoded form body, and returns the raw response bytes when the status is 2xx. Pairs gathered
 * by addQuery or addQueries are read by loadDataFromHttpConnection, which also copies getHeaders
 * and runs the call synchronously on the calling thread.
 */
package id.brirero.android.lib.http;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;

public abstract class DTMHTTPPutRequest<RESULT> extends DTMAbstractHTTPRequest<RESULT> {
    /**
     * Null until the first add call; addQueries(null) throws NullPointerException from addAll.
     * Duplicate names are kept and all sent.
     */
    private List<Pair<String, String>> queries;

    public DTMHTTPPutRequest(Class<RESULT> resultClass, String url) {
        super(resultClass, url);
    }

    public void addQueries(List<Pair<String, String>> queries) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<>());

        this.queries.addAll(queries);
    }

    public void addQuery(String param, String value) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<>());

        this.queries.add(new Pair<>(param, value));
    }

    @Override
    protected byte[] loadDataFromHttpConnection() throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();

        if (this.queries != null && !this.queries.isEmpty()) {
            for (Pair<String, String> query : this.queries) {
                // FormBody percent-encodes names and values, so a value containing & cannot split
                // into a second pair.
                formBuilder.add(query.first, query.second);
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // A form body is always attached, and it is empty when no pairs were added.
        requestBuilder.put(formBuilder.build());

        if (getHeaders() != null && !getHeaders().isEmpty()) {
            for (Header header : getHeaders()) {
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
        }

        Request request = requestBuilder.build();

        Call call = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request);
        Response response = call.execute();

        // Statuses 200 to 299 return the body bytes; others raise IOException with the body text
        // as message.
        if (response.code() >= 200 && response.code() < 300) {
            return response.body().bytes();
        } else {
            throw new IOException(response.body().string());
        }
    }

    @Override
    protected abstract RESULT onProcessData(byte[] data) throws Exception;

}
