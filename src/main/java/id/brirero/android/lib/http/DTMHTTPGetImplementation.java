/*
 * Sends a GET request that appends the stored name-value pairs to the inherited url as query
 * parameters and copies the inherited headers. Pairs are collected through addQueries or addQuery
 * before loadDataFromHttpConnection runs. That method blocks on the shared OkHttp client and
 * returns the body bytes for a 2xx reply, or throws otherwise.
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

public class DTMHTTPGetImplementation extends DTMAbstractHTTPImplementation {
    /**
     * Created as a synchronized list on the first add; it is null until then, which the send path
     * treats as no parameters.
     */
    private List<Pair<String, String>> queries;

    /**
     * Add list of queries to be sent as get parameters.
     * @param queries List of queries
     */
    public void addQueries(List<Pair<String, String>> queries) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<Pair<String, String>>());

        this.queries.addAll(queries);
    }

    /**
     * Add a query to be sent as get parameter.
     * @param name Query name
     * @param value Query value
     */
    public void addQuery(String name, String value) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<Pair<String, String>>());

        queries.add(new Pair<>(name, value));
    }

    @Override
    protected byte[] loadDataFromHttpConnection() throws IOException {
        // HttpUrl.parse returns null for a url it cannot read, so url must be a full http or https
        // address before this runs.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (queries != null && !queries.isEmpty()) {
            for (Pair<String, String> query : queries) {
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

        // A reply outside 200 to 299 raises an IOException that carries the server's body text.
        if (response.code()>=200 && response.code()<300) {
            return response.body().bytes();
        } else {
            throw new IOException(response.body().string());
        }
    }

}
