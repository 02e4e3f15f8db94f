/*
 * An IOException that carries an HTTP status code and, optionally, the OkHttp Response that
 * failed, so callers that catch I/O errors can read the status.
 */
package id.brirero.android.lib.http;

import java.io.IOException;

import okhttp3.Response;

public class DTMHTTPException extends IOException {
    /**
     * Stays 0 unless built from a Response or given an explicit code.
     */
    private int code;
    private Response response;

    public DTMHTTPException() {
    }

    public DTMHTTPException(String detailMessage) {
        super(detailMessage);
    }

    public DTMHTTPException(String message, Throwable cause) {
        super(message, cause);
    }

    public DTMHTTPException(Throwable cause) {
        super(cause);
    }

    public DTMHTTPException(Response response, String message) {
        super(message);
        this.response = response;
        // The response must be non-null, and its status is copied here so getCode matches the
        // response's own code.
        this.code = response.code();
    }

    public DTMHTTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Response getResponse() {
        return response;
    }
}
