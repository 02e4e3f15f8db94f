/*
 * Sends an HTTP DELETE through the shared OkHttp client and returns the raw response bytes when
 * the status is 2xx. Name/value pairs added with addQuery or addQueries are sent as a URL-encoded
 * form body. loadDataFromHttpConnection builds that body, copies getHeaders onto the request and
 * runs it synchronously on the calling thread. Subclasses supply onProcessData to map bytes to
 * RESULT.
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

public abstract class DTMHTTPDeleteRequest<RESULT> extends DTMAbstractHTTPRequest<RESULT> {
    /**
     * Created lazily by the first add call, so it stays null until then; loading treats null and
     * empty alike. Duplicate names are kept and all are sent.
     */
    private List<Pair<String, String>> queries;

    public DTMHTTPDeleteRequest(Class<RESULT> resultClass, String url) {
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
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        FormBody.Builder formBuilder = new FormBody.Builder();

        // With no pairs the DELETE goes out without a form body instead of with an empty form.
        if (this.queries != null && !this.queries.isEmpty()) {
            for (Pair<String, String> query : this.queries) {
                formBuilder.add(query.first, query.second);
            }

            requestBuilder.delete(formBuilder.build());
        } else
            requestBuilder.delete();

        if (getHeaders() != null && !getHeaders().isEmpty()) {
            for (Header header : getHeaders()) {
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
        }

        Request request = requestBuilder.build();

        Call call = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request);
        Response response = call.execute();

        // Statuses 200 to 299 return the body bytes; any other, such as 404, raises IOException
        // whose message is the response body text.
        if (response.code() >= 200 && response.code() < 300) {
            return response.body().bytes();
        } else {
            throw new IOException(response.body().string());
        }
    }

    @Override
    protected abstract RESULT onProcessData(byte[] data) throws Exception;

}
