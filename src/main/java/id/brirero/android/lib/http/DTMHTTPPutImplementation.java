/*
 * Sends a PUT whose body is a form-encoded copy of the stored name-value pairs, with the inherited
 * headers, through the shared OkHttp client. Pairs are added with addQueries or addQuery before
 * loadDataFromHttpConnection runs. That method waits for the reply and returns its body bytes on
 * 2xx, or throws an IOException otherwise.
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

public class DTMHTTPPutImplementation extends DTMAbstractHTTPImplementation{
    private List<Pair<String, String>> queries;

    /**
     * Add list of queries to be sent as put parameters.
     * @param queries List of queries
     */
    public void addQueries(List<Pair<String, String>> queries) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<Pair<String, String>>());

        // The list grows with each call and earlier pairs are never cleared, so a name added twice
        // is sent twice.
        this.queries.addAll(queries);
    }

    /**
     * Add a query to be sent as put parameter.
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
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (queries != null && !queries.isEmpty()) {
            for (Pair<String, String> query : queries) {
                formBuilder.add(query.first, query.second);
            }
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // As with post, an empty pair list still yields an empty form body, because put needs one.
        builder.put(formBuilder.build());

        if (getHeaders() != null && !getHeaders().isEmpty()) {
            for (Header header : getHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }

        Request request = builder.build();
        Call call = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request);
        // execute blocks the calling thread until the reply arrives.
        Response response = call.execute();

        if (response.code()>=200 && response.code()<300) {
            return response.body().bytes();
        } else {
            // The error body text becomes the exception message.
            throw new IOException(response.body().string());
        }
    }
}
