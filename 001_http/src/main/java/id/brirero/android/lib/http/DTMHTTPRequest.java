/*
 * Runs an HTTP call as a RoboSpice request and turns its response into a typed result.
 * loadDataFromNetwork makes a new implementation object and gives it the URL. The subclass
 * configures it in onPrepareRequest. The implementation then supplies the body, request builder,
 * cache control and headers, and the call runs on the shared OkHttp client. The implementation
 * turns the Response into bytes, which onProcessData maps to RESULT.
 */
package id.brirero.android.lib.http;

import com.octo.android.robospice.request.SpiceRequest;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;

public abstract class DTMHTTPRequest<RESULT, IMPLEMENTATION extends DTMAbstractHTTPImplementation> extends SpiceRequest<RESULT> {

    protected Class<IMPLEMENTATION> implementation;
    protected String url;
    protected ProgressUIListener progressUIListener;

    protected DTMHTTPRequest(Class<RESULT> resultClass, Class<IMPLEMENTATION> implementation, String url) {
        super(resultClass);
        this.implementation = implementation;
        this.url = url;
    }

    public ProgressUIListener getProgressUIListener() {
        return progressUIListener;
    }

    public void setProgressUIListener(ProgressUIListener progressUIListener) {
        this.progressUIListener = progressUIListener;
    }

    @Override
    public final RESULT loadDataFromNetwork() throws Exception {
        // Reflection needs an accessible no-argument constructor, and each load gets its own
        // implementation object.
        IMPLEMENTATION request = implementation.newInstance();
        request.setUrl(url);
        onPrepareRequest(request);
        RequestBody requestBody = request.requestBody();
        // Requests without a body skip the progress wrapper entirely.
        if (requestBody != null) {
            // Wrap the body so upload progress is reported to the listener
            if (progressUIListener != null) {
                requestBody = ProgressHelper.withProgress(requestBody, progressUIListener);
            }
        }
        Request.Builder builder = request.onBuildRequest(requestBody);
        CacheControl cacheControl = request.onCreateCacheControl();
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        // addHeader keeps every header even when names repeat, instead of replacing earlier
        // values.
        if (request.getHeaders() != null && !request.getHeaders().isEmpty()) {
            for (Header header : request.getHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        Request networkRequest = builder.build();
        // execute blocks the calling thread until the response arrives.
        Response response = DTMHTTPClient.getInstance().getOkHttpClient().newCall(networkRequest).execute();
        byte[] data = request.response(response);
        return onProcessData(data);
    }

    /**
     * Called after the URL is set and before the body is read, so settings made here shape the
     * built request.
     */
    protected abstract void onPrepareRequest(IMPLEMENTATION request) throws Exception;

    protected abstract RESULT onProcessData(byte[] data) throws Exception;

}
