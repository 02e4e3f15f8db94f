/*
 * A RoboSpice request that runs two steps in fixed order: the subclass fetches raw bytes, then
 * onProcessData converts them. A network or status failure therefore propagates before any parsing
 * happens. url and the header list are per-request state that the sending step reads.
 */
package id.brirero.android.lib.http;

import com.octo.android.robospice.request.SpiceRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;

/**
 * Base of the request family: the subclass sends the call in loadDataFromHttpConnection, and
 * onProcessData turns the response bytes into RESULT.
 */
public abstract class DTMAbstractHTTPRequest<RESULT> extends SpiceRequest<RESULT> {
    protected String url;
    /**
     * Individual adds on the synchronized wrapper are serialized when the caller fills the list
     * from several threads.
     */
    private final List<Header> headers = Collections.synchronizedList(new ArrayList<Header>());

    public DTMAbstractHTTPRequest(Class<RESULT> resultClass, String url) {
        super(resultClass);
        this.url = url;
    }

    /**
     * The request's own headers, filled by the caller before the request is sent. Each entry is
     * sent, so a name given twice is sent twice.
     */
    public List<Header> getHeaders() {
        return headers;
    }

    @Override
    public RESULT loadDataFromNetwork() throws Exception {
        // Exceptions from either step reach RoboSpice unchanged, and onProcessData never sees a
        // failed response.
        return onProcessData(loadDataFromHttpConnection());
    }

    protected abstract byte[] loadDataFromHttpConnection() throws IOException;

    protected abstract RESULT onProcessData(byte[] data) throws Exception;
}
