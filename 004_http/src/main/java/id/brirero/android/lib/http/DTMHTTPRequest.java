/*
 * Runs one RoboSpice network load through OkHttp. Each load builds a fresh implementation object
 * from the stored class, lets the subclass configure it, then asks it for the body, request
 * builder, cache control and headers. The request runs on the shared DTMHTTPClient OkHttpClient,
 * the implementation turns the response into bytes, and the subclass turns those bytes into the
 * result.
 */
package id.brirero.android.lib.http;

import com.octo.android.robospice.request.SpiceRequest;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;

public abstract class DTMHTTPRequest<RESULT, IMPLEMENTATION extends  DTMAbstractHTTPImplementation>
    extends SpiceRequest<RESULT>
{
    protected Class<IMPLEMENTATION> implementation;
    protected String url;
    protected ProgressListener progressListener;

    protected DTMHTTPRequest(final Class<RESULT> resultClass, final Class<IMPLEMENTATION> implementation, final String url)
    {
        super(resultClass);
        this.implementation = implementation;
        this.url = url;
    }

    public ProgressListener getProgressListener()
    {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }

    @Override
    public final RESULT loadDataFromNetwork() throws Exception
    {
        // A new instance per load means no implementation state carries over between loads; the
        // class needs an accessible no-argument constructor.
        IMPLEMENTATION implementation = this.implementation.newInstance();
        implementation.setUrl(this.url);

        // Runs before requestBody() so the subclass can set up whatever the body and headers are
        // built from.
        onPrepareRequest(implementation);

        RequestBody requestBody = implementation.requestBody();

        // Wrap the body so upload progress is reported to the listener
        if (requestBody != null && getProgressListener() != null)
            requestBody = ProgressHelper.withProgress(requestBody, getProgressListener());

        Request.Builder requestBuilder = implementation.onBuildRequest(requestBody);

        CacheControl cacheControl = implementation.onCreateCacheControl();
        if (cacheControl != null)
            requestBuilder.cacheControl(cacheControl);

        // addHeader appends rather than replaces, so a name listed twice is sent twice.
        if (implementation.getHeaders() != null && !implementation.getHeaders().isEmpty())
        {
            for (Header header : implementation.getHeaders())
            {
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
        }

        Request request = requestBuilder.build();

        // Blocking call; any failure propagates out of loadDataFromNetwork as the exception.
        Response response = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request).execute();

        byte[] data = implementation.response(response);

        return onProcessData(data);
    }

    protected abstract void onPrepareRequest(IMPLEMENTATION implementation) throws Exception;

    protected abstract RESULT onProcessData(byte[] data) throws Exception;
}
