/*
 * Sends an HTTP POST whose body is a JSON object or array serialized with toString, through the
 * shared OkHttp client, and returns the raw response bytes when the status is 2xx. The constructor
 * used decides which payload field is set. loadDataFromHttpConnection serializes it, attaches
 * getHeaders and executes synchronously.
 */
package id.brirero.android.lib.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DTMHTTPJSONPostRequest<RESULT> extends DTMAbstractHTTPRequest<RESULT> {
    /**
     * Each constructor fills only one of these two, leaving the other null.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    public DTMHTTPJSONPostRequest(Class<RESULT> resultClass, String url, JSONObject jsonObject) {
        super(resultClass, url);
        this.jsonObject = jsonObject;
    }

    public DTMHTTPJSONPostRequest(Class<RESULT> resultClass, String url, JSONArray jsonArray) {
        super(resultClass, url);
        this.jsonArray = jsonArray;
    }

    @Override
    protected byte[] loadDataFromHttpConnection() throws IOException {
        String json = null;

        // The object is checked first, so it would win if both were set.
        if (this.jsonObject != null) {
            json = this.jsonObject.toString();
        } else if (this.jsonArray != null) {
            json = this.jsonArray.toString();
        }

        // When the constructor was given null, this throws NullPointerException before any request
        // is built, so nothing reaches the network.
        if (json == null) throw new NullPointerException("null value JSON or invalid json format");

        // The media type names no charset, so OkHttp encodes the text as UTF-8 and adds
        // charset=utf-8 to the header.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);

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
