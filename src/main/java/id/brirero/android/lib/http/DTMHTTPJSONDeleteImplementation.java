/*
 * Builds an OkHttp DELETE request that can carry a JSON object or array as its body. requestBody
 * turns whichever JSON was set into an application/json body, and onBuildRequest receives that
 * body and adds it to a DELETE aimed at the inherited url. When no JSON was set, the request goes
 * out with no body.
 */
package id.brirero.android.lib.http;

import android.support.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTMHTTPJSONDeleteImplementation extends DTMAbstractHTTPImplementation {
    private JSONArray jsonArray;
    private JSONObject jsonObject;

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    protected RequestBody requestBody() throws Exception {
        String json = null;
        // If both setters were called, the object wins and the array is used only when no object
        // is set.
        if (jsonObject != null) {
            json = jsonObject.toString();
        } else if (jsonArray != null) {
            json = jsonArray.toString();
        } else {
            // With neither JSON value set, no body is built.
            return null;
        }
        if (json == null) {
            throw new NullPointerException("null value JSON or invalid json format");
        }
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    @Override
    protected Request.Builder onBuildRequest(@Nullable RequestBody requestBody) throws Exception {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);
        if (requestBody == null) {
            // A null body gives a plain DELETE with no body.
            return requestBuilder.delete();
        } else {
            return requestBuilder.delete(requestBody);
        }
    }
}
