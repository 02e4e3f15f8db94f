/*
 * Sends an HTTP GET through the shared OkHttp client and returns the raw response bytes when the
 * status is 2xx. Name/value pairs collected by addQuery or addQueries are appended to the URL as
 * query parameters. loadDataFromHttpConnection then adds getHeaders and executes the call
 * synchronously on the calling thread.
 */
package id.brirero.android.lib.http;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;

public abstract class DTMHTTPGetRequest<RESULT> extends DTMAbstractHTTPRequest<RESULT> {
    /**
     * Null until the first add call. addQueries(null) throws NullPointerException from addAll.
     */
    private List<Pair<String, String>> queries;

    public DTMHTTPGetRequest(Class<RESULT> resultClass, String url) {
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
        // The url field is parsed so each pair is percent-encoded and appended after any query
        // already present. For example, addQuery("q", "a b") adds q=a%20b.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

        // Pairs keep insertion order, and duplicate names become repeated parameters.
        if (this.queries != null && !this.queries.isEmpty()) {
            for (Pair<String, String> query : this.queries) {
                urlBuilder.addQueryParameter(query.first, query.second);
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build().toString());

        if (getHeaders() != null && !getHeaders().isEmpty()) {
            for (Header header : getHeaders()) {
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
        }

        Request request = requestBuilder.build();

        Call call = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request);
        Response response = call.execute();

        // Statuses 200 to 299 return the body bytes; any other raises IOException carrying the
        // response body text.
        if (response.code() >= 200 && response.code() < 300) {
            return response.body().bytes();
        } else {
            throw new IOException(response.body().string());
        }
    }

    @Override
    protected abstract RESULT onProcessData(byte[] data) throws Exception;

}
