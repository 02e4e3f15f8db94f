package id.brirero.android.lib.http;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Base for RoboSpice requests. Each load creates a new implementation, lets the subclass configure
 * it, then converts the raw bytes into RESULT.
 */
public abstract class DTMHTTPRequest<RESULT, IMPLEMENTATION extends DTMAbstractHTTPImplementation>
        extends SpiceRequest<RESULT> {

    protected String url;
    protected Class<IMPLEMENTATION> implementation;

    /**
     * Constructor of the class.
     *
     * @param clazz          Result type class
     * @param implementation HTTP implementation for the request
     * @param url            HTTP url
     */
    protected DTMHTTPRequest(Class<RESULT> clazz, Class<IMPLEMENTATION> implementation, String url) {
        super(clazz);
        this.implementation = implementation;
        this.url = url;
    }

    @Override
    public final RESULT loadDataFromNetwork() throws Exception {
        // The implementation class needs an accessible no-argument constructor. A new instance per
        // load means queries and headers never carry over between runs.
        IMPLEMENTATION impl = implementation.newInstance();
        // The url is set before onPrepareRequest, so the subclass may still replace it with
        // setUrl.
        impl.setUrl(url);
        onPrepareRequest(impl);
        // Blocks until the response arrives. A non-2xx status arrives here as an IOException.
        byte[] data = impl.loadDataFromHttpConnection();
        return onProcessData(data);
    }

    /**
     * Prepare request before executing.
     *
     * @param implementation HTTP implementation
     */
    protected abstract void onPrepareRequest(IMPLEMENTATION implementation);

    /**
     * Process the data received from HTTP implementation.
     *
     * @param data Raw data from HTTP implementation
     * @return Processed data
     * @throws Exception Exceptions
     */
    protected abstract RESULT onProcessData(byte[] data) throws Exception;
}
