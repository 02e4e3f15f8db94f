/*
 * Sends a DELETE request to the inherited url and waits on the shared OkHttp client for the reply.
 * Callers add parameters with addQueries or addQuery before loadDataFromHttpConnection runs. That
 * method turns the stored pairs into a form-encoded body and copies the inherited headers. It
 * returns the reply body bytes for a 2xx status and throws otherwise.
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

public class DTMHTTPDeleteImplementation extends DTMAbstractHTTPImplementation {
    /**
     * Created on the first add as a synchronized list and left null when nothing was added.
     * Insertion order and duplicate names are kept and sent as they are.
     */
    private List<Pair<String, String>> queries;

    /**
     * Add list of queries to be sent as delete parameters.
     *
     * @param queries List of queries
     */
    public void addQueries(List<Pair<String, String>> queries) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<Pair<String, String>>());

        // A null list argument makes addAll throw NullPointerException.
        this.queries.addAll(queries);
    }

    /**
     * Add a query to be sent as delete parameter.
     *
     * @param name  Query name
     * @param value Query value
     */
    public void addQuery(String name, String value) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<Pair<String, String>>());

        this.queries.add(new Pair<>(name, value));
    }

    @Override
    protected byte[] loadDataFromHttpConnection() throws IOException {

        Request.Builder builder = new Request.Builder();
        builder.url(url);

        FormBody.Builder formBuilder = new FormBody.Builder();

        // The form body is attached only when at least one pair exists; otherwise the no-argument
        // delete() is used.
        if (queries != null && !queries.isEmpty()) {
            for (Pair<String, String> query : queries) {
                formBuilder.add(query.first, query.second);
            }

            builder.delete(formBuilder.build());
        } else {
            builder.delete();
        }

        if (getHeaders() != null && !getHeaders().isEmpty()) {
            for (Header header : getHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }

        Request request = builder.build();
        Call call = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request);
        Response response = call.execute();

        // Any status from 200 to 299 returns the raw body; for example, a 404 throws an
        // IOException whose message is the error body text.
        if (response.code()>=200 && response.code()<300) {
            return response.body().bytes();
        } else {
            throw new IOException(response.body().string());
        }
    }
}
