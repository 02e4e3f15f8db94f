/*
 * Drives DTMHTTPRequest with each implementation class through TextRequest, whose lambda plays
 * onPrepareRequest, so a test configures the implementation as an app's subclass would. Responses
 * are queued in call order, and recorded requests are checked for method, path, headers and body.
 * Besides each method's body format, the tests check that every load is prepared again, that a
 * JSON DELETE sends the object when both JSON values are set, that the multipart type can be
 * replaced, and that non-2xx answers become exceptions carrying the status and error body.
 */
package id.brirero.android.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sends DTMHTTPRequest subclasses on each implementation, as an app does, against MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class DTMHTTPRequestTest {
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * The JSON Content-Type, including the utf-8 charset the implementation adds.
     */
    private static final String JSON = "application/json; charset=utf-8";

    @Rule
    public final MockWebServer server = new MockWebServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** An app's request: onPrepareRequest fills the implementation, onProcessData reads the bytes as text. */
    private static class TextRequest<I extends DTMAbstractHTTPImplementation> extends DTMHTTPRequest<String, I> {
        private final Consumer<I> prepare;

        TextRequest(Class<I> implementation, String url, Consumer<I> prepare) {
            super(String.class, implementation, url);
            this.prepare = prepare;
        }

        @Override
        protected void onPrepareRequest(I implementation) {
            prepare.accept(implementation);
        }

        @Override
        protected String onProcessData(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void getSendsPairsInTheQueryWithAFreshImplementationEachLoad() throws Exception {
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(new MockResponse().setBody("second"));
        final String other = url("/other");
        TextRequest<DTMHTTPGetImplementation> request = new TextRequest<>(DTMHTTPGetImplementation.class, url("/g"),
                get -> {
                    // setUrl inside preparation overrides the constructor URL, so the recorded
                    // path is /other, not /g.
                    get.setUrl(other);
                    get.addQuery("a", "1");
                    get.getHeaders().add(new BasicHeader("X-Token", "t"));
                });

        assertEquals("first", request.loadDataFromNetwork());
        assertEquals("second", request.loadDataFromNetwork());
        // Both recorded paths are exactly /other?a=1, so the pair added during the first load is
        // absent from the second.
        for (int i = 0; i < 2; i++) {
            RecordedRequest recorded = server.takeRequest();
            assertEquals("GET", recorded.getMethod());
            assertEquals("/other?a=1", recorded.getPath());
            assertEquals("t", recorded.getHeader("X-Token"));
        }
    }

    @Test
    public void postSendsPairsAsAForm() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));
        TextRequest<DTMHTTPPostImplementation> request = new TextRequest<>(DTMHTTPPostImplementation.class, url("/p"),
                post -> post.addQuery("a", "1"));

        assertEquals("posted", request.loadDataFromNetwork());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals(FORM, recorded.getHeader("Content-Type"));
        assertEquals("a=1", recorded.getBody().readUtf8());
    }

    @Test
    public void putSendsPairsAsAForm() throws Exception {
        server.enqueue(new MockResponse().setBody("put"));
        TextRequest<DTMHTTPPutImplementation> request = new TextRequest<>(DTMHTTPPutImplementation.class, url("/p"),
                put -> put.addQuery("a", "1"));

        assertEquals("put", request.loadDataFromNetwork());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("PUT", recorded.getMethod());
        assertEquals(FORM, recorded.getHeader("Content-Type"));
        assertEquals("a=1", recorded.getBody().readUtf8());
    }

    @Test
    public void deleteSendsPairsAsAFormAndNoBodyWithoutPairs() throws Exception {
        server.enqueue(new MockResponse().setBody("gone"));
        server.enqueue(new MockResponse());

        assertEquals("gone", new TextRequest<>(DTMHTTPDeleteImplementation.class, url("/d"),
                delete -> delete.addQuery("id", "7")).loadDataFromNetwork());
        // An empty preparation sends a DELETE with no pairs, expected to carry zero body bytes.
        new TextRequest<>(DTMHTTPDeleteImplementation.class, url("/d"), delete -> { }).loadDataFromNetwork();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        assertEquals("id=7", recorded.getBody().readUtf8());
        recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        assertEquals(0, recorded.getBodySize());
    }

    @Test
    public void jsonDeletePrefersTheObjectSendsNoBodyWithoutJsonAndThrowsTheStatusOnError() throws Exception {
        server.enqueue(new MockResponse().setBody("gone"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // The 409 is queued fourth, so it answers the second load of bare, not any earlier
        // request.
        server.enqueue(new MockResponse().setResponseCode(409).setBody("in use"));
        final JSONObject object = new JSONObject().put("k", "v");
        final JSONArray array = new JSONArray().put(1);

        assertEquals("gone", new TextRequest<>(DTMHTTPJSONDeleteImplementation.class, url("/j"), delete -> {
            // The array is set before the object, and the recorded body is the object.
            delete.setJsonArray(array);
            delete.setJsonObject(object);
        }).loadDataFromNetwork());
        // With only the array set, the array is sent as the body.
        new TextRequest<>(DTMHTTPJSONDeleteImplementation.class, url("/j"), delete -> delete.setJsonArray(array)).loadDataFromNetwork();
        TextRequest<DTMHTTPJSONDeleteImplementation> bare = new TextRequest<>(DTMHTTPJSONDeleteImplementation.class, url("/j"),
                delete -> delete.getHeaders().add(new BasicHeader("X-Token", "t")));
        // Neither JSON value is set, so the DELETE goes out with an empty body, but its headers
        // are still sent.
        bare.loadDataFromNetwork();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        assertEquals(JSON, recorded.getHeader("Content-Type"));
        assertEquals("{\"k\":\"v\"}", recorded.getBody().readUtf8());
        assertEquals("[1]", server.takeRequest().getBody().readUtf8());
        recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        assertEquals(0, recorded.getBodySize());
        assertEquals("t", recorded.getHeader("X-Token"));

        try {
            // Reloading bare receives the queued 409, so this load throws.
            bare.loadDataFromNetwork();
            fail();
        } catch (DTMHTTPException expected) {
            // getCode exposes the status, while the message stays the error body text.
            assertEquals(409, expected.getCode());
            assertEquals("in use", expected.getMessage());
        }
    }

    @Test
    public void multipartChoosesItsTypeAndSendsTextBeforeFiles() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("uploaded"));
        }
        // newFile creates an empty file, so the parts carry no content bytes. Only their headers
        // are checked.
        final File file = folder.newFile("f.png");

        assertEquals("uploaded", new TextRequest<>(DTMHTTPMultipartPostImplementation.class, url("/m"), multipart -> {
            multipart.addImageFile("image", DTMHTTPMultipartPostImplementation.ImageType.PNG, file);
            multipart.addQuery("title", "hello");
        }).loadDataFromNetwork());
        new TextRequest<>(DTMHTTPMultipartPostImplementation.class, url("/m"), multipart -> {
            multipart.addQuery("title", "hello");
            // setPostContentType replaces multipart/form-data. The recorded header starts with
            // multipart/related, and the boundary parameter is still appended.
            multipart.setPostContentType(MediaType.parse("multipart/related"));
        }).loadDataFromNetwork();
        new TextRequest<>(DTMHTTPMultipartPostImplementation.class, url("/m"),
                multipart -> multipart.addRawFile("raw", "text/csv", file)).loadDataFromNetwork();

        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // The whole header is compared, boundary included, so the expected string must match the
        // boundary the implementation writes exactly.
        assertEquals("multipart/form-data; boundary=----------V2ymHFg03ehbqgZCaKO6jy", recorded.getHeader("Content-Type"));
        String body = recorded.getBody().readUtf8();
        int title = body.indexOf("name=\"title\"");
        assertTrue(body, title >= 0 && title < body.indexOf("name=\"image\"\r\nContent-Type: image/png"));
        assertTrue(server.takeRequest().getHeader("Content-Type").startsWith("multipart/related;"));
        recorded = server.takeRequest();
        // A raw file alone still uses the default form-data type, with the caller's text/csv on
        // its part.
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data;"));
        assertTrue(recorded.getBody().readUtf8().contains("Content-Type: text/csv"));
    }

    @Test
    public void aNon2xxAnswerToAnOverridingImplementationThrowsIOExceptionWithTheErrorBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));

        try {
            // The empty preparation sends a POST with no pairs, and the queued 500 turns it into
            // an IOException whose message is the body text.
            new TextRequest<>(DTMHTTPPostImplementation.class, url("/p"), post -> { }).loadDataFromNetwork();
            fail();
        } catch (IOException expected) {
            assertEquals("broken", expected.getMessage());
        }
    }
}
