/*
 * Each test builds anonymous request subclasses whose onProcessData decodes the bytes as UTF-8. It
 * queues canned answers on MockWebServer and calls loadDataFromNetwork directly on the test
 * thread. It then takes the recorded requests in send order and checks method, path, headers and
 * body. Queued responses are served first in, first out, so enqueue order must match call order.
 * The tests cover GET query encoding, form bodies for POST, PUT and DELETE, JSON bodies, multipart
 * part order and the non-2xx error path.
 */
package id.brirero.android.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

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

/** Sends each DTMAbstractHTTPRequest subclass, as an app does, against MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class DTMAbstractHTTPRequestTest {
    /**
     * The exact Content-Type expected on form bodies, with no charset parameter.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * As a rule, the server is started before each test and shut down after it, so every test gets
     * its own port and empty queue.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gives an absolute URL on the server's host and port. The path may already carry a query, as
     * in "/a?x=1".
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void getAppendsEncodedPairsAfterTheUrlsQueryAndSendsEveryHeader() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        // The URL already holds x=1, so added pairs must be joined to it with & rather than
        // starting a new ?.
        DTMHTTPGetRequest<String> request = new DTMHTTPGetRequest<String>(String.class, url("/a?x=1")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        request.addQuery("y", "2");
        // The value holds a space and an ampersand. It is expected as a%20b%26c: the space is
        // percent-encoded, not turned into +, and & is escaped so it is not read as a separator.
        request.addQuery("q", "a b&c");
        request.getHeaders().add(new BasicHeader("X-Tag", "one"));
        // The same name is added twice to show both values are sent, not merged or overwritten.
        request.getHeaders().add(new BasicHeader("X-Tag", "two"));

        assertEquals("got", request.loadDataFromNetwork());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("GET", recorded.getMethod());
        // The pairs follow the original query in the order they were added: x=1, then y=2, then q.
        assertEquals("/a?x=1&y=2&q=a%20b%26c", recorded.getPath());
        assertEquals(Arrays.asList("one", "two"), recorded.getHeaders().values("X-Tag"));
    }

    @Test
    public void postSendsPairsAsAFormAndAnEmptyFormWithoutPairs() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));
        // The second, empty answer is for the "empty" request, which is sent second.
        server.enqueue(new MockResponse());
        DTMHTTPPostRequest<String> request = new DTMHTTPPostRequest<String>(String.class, url("/p")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        request.addQuery("a", "1");
        request.addQuery("b", "2");
        DTMHTTPPostRequest<String> empty = new DTMHTTPPostRequest<String>(String.class, url("/p")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };

        assertEquals("posted", request.loadDataFromNetwork());
        // An empty MockResponse has a zero-byte body, so onProcessData returns "".
        assertEquals("", empty.loadDataFromNetwork());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals(FORM, recorded.getHeader("Content-Type"));
        assertEquals("a=1&b=2", recorded.getBody().readUtf8());
        recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals(FORM, recorded.getHeader("Content-Type"));
        // Even with no pairs, POST sends the form Content-Type with a zero-length body.
        assertEquals(0, recorded.getBodySize());
    }

    @Test
    public void putSendsPairsAsAForm() throws Exception {
        server.enqueue(new MockResponse().setBody("put"));
        DTMHTTPPutRequest<String> request = new DTMHTTPPutRequest<String>(String.class, url("/p")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        request.addQuery("a", "1");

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
        DTMHTTPDeleteRequest<String> request = new DTMHTTPDeleteRequest<String>(String.class, url("/d")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        request.addQuery("id", "7");
        // Used to show that a DELETE without pairs attaches no form at all, unlike POST.
        DTMHTTPDeleteRequest<String> bare = new DTMHTTPDeleteRequest<String>(String.class, url("/d")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };

        assertEquals("gone", request.loadDataFromNetwork());
        bare.loadDataFromNetwork();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        assertEquals("id=7", recorded.getBody().readUtf8());
        recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        // No Content-Type arrives, which differs from the empty POST above.
        assertNull(recorded.getHeader("Content-Type"));
        assertEquals(0, recorded.getBodySize());
    }

    @Test
    public void jsonPostSendsAnObjectOrAnArrayAndRefusesNullBeforeAnyCall() throws Exception {
        server.enqueue(new MockResponse().setBody("created"));
        server.enqueue(new MockResponse());
        DTMHTTPJSONPostRequest<String> object = new DTMHTTPJSONPostRequest<String>(String.class, url("/j"), new JSONObject().put("k", "v")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        DTMHTTPJSONPostRequest<String> array = new DTMHTTPJSONPostRequest<String>(String.class, url("/j"), new JSONArray().put(1).put(2)) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        // The cast selects the JSONObject constructor overload, since a bare null would be
        // ambiguous.
        DTMHTTPJSONPostRequest<String> none = new DTMHTTPJSONPostRequest<String>(String.class, url("/j"), (JSONObject) null) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };

        assertEquals("created", object.loadDataFromNetwork());
        array.loadDataFromNetwork();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // JSON bodies carry an explicit utf-8 charset, unlike the form type.
        assertEquals("application/json; charset=utf-8", recorded.getHeader("Content-Type"));
        assertEquals("{\"k\":\"v\"}", recorded.getBody().readUtf8());
        // The array is written compactly, as [1,2] with no spaces.
        assertEquals("[1,2]", server.takeRequest().getBody().readUtf8());
        try {
            // A null JSON body is expected to throw NullPointerException. A request count of 2
            // proves nothing was sent for it.
            none.loadDataFromNetwork();
            fail();
        } catch (NullPointerException expected) {
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    public void jsonPutSendsTheJson() throws Exception {
        server.enqueue(new MockResponse().setBody("replaced"));
        DTMHTTPJSONPutRequest<String> request = new DTMHTTPJSONPutRequest<String>(String.class, url("/j"), new JSONObject().put("k", 1)) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };

        assertEquals("replaced", request.loadDataFromNetwork());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("PUT", recorded.getMethod());
        assertEquals("application/json; charset=utf-8", recorded.getHeader("Content-Type"));
        assertEquals("{\"k\":1}", recorded.getBody().readUtf8());
    }

    @Test
    public void jsonDeleteSendsTheJsonAndNoBodyForNull() throws Exception {
        server.enqueue(new MockResponse().setBody("gone"));
        server.enqueue(new MockResponse());
        DTMHTTPJSONDeleteRequest<String> request = new DTMHTTPJSONDeleteRequest<String>(String.class, url("/j"), new JSONArray().put("a")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        // Unlike the JSON POST, a null JSON DELETE is sent, without a body rather than throwing.
        DTMHTTPJSONDeleteRequest<String> none = new DTMHTTPJSONDeleteRequest<String>(String.class, url("/j"), (JSONArray) null) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };

        assertEquals("gone", request.loadDataFromNetwork());
        none.loadDataFromNetwork();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        assertEquals("application/json; charset=utf-8", recorded.getHeader("Content-Type"));
        assertEquals("[\"a\"]", recorded.getBody().readUtf8());
        recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        // The null case reaches the server as a DELETE with zero body bytes.
        assertEquals(0, recorded.getBodySize());
    }

    @Test
    public void multipartPostSendsTextFieldsFirstThenEachFileWithItsType() throws Exception {
        server.enqueue(new MockResponse().setBody("uploaded"));
        // One file holding DATA is reused for every file part, so only each part's name and
        // Content-Type tell them apart.
        File file = folder.newFile("f.bin");
        Files.write(file.toPath(), "DATA".getBytes(StandardCharsets.UTF_8));
        DTMHTTPMultipartPostRequest<String> request = new DTMHTTPMultipartPostRequest<String>(String.class, url("/m")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };
        // The files are added around the text field, yet the title part is expected first. Text
        // fields are written before files whatever the add order, and files keep their add order.
        request.addImageFile("image", DTMHTTPMultipartPostRequest.ImageType.PNG, file);
        request.addAudioFile("audio", DTMHTTPMultipartPostRequest.AudioType.WAV, file);
        request.addQuery("title", "hello");
        request.addVideoFile("video", DTMHTTPMultipartPostRequest.VideoType.MOV, file);
        request.addRawFile("raw", "text/csv", file);

        assertEquals("uploaded", request.loadDataFromNetwork());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data;"));
        String body = recorded.getBody().readUtf8();
        int title = body.indexOf("name=\"title\"");
        // The search includes each part's Content-Type line, which checks the type mapping: PNG to
        // image/png, WAV to audio/x-wav, MOV to video/quicktime.
        int image = body.indexOf("name=\"image\"\r\nContent-Type: image/png");
        int audio = body.indexOf("name=\"audio\"\r\nContent-Type: audio/x-wav");
        int video = body.indexOf("name=\"video\"\r\nContent-Type: video/quicktime");
        int raw = body.indexOf("name=\"raw\"\r\nContent-Type: text/csv");
        // The body is passed as the failure message so a wrong order can be read from the output.
        assertTrue(body, title >= 0 && title < image && image < audio && audio < video && video < raw);
        // Confirms the text value and the file bytes themselves are in the body, not only the part
        // headers.
        assertTrue(body.contains("hello") && body.contains("DATA"));
    }

    @Test
    public void aNon2xxAnswerThrowsIOExceptionWithTheErrorBody() throws Exception {
        // A 404 whose body should become the exception message.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such thing"));
        DTMHTTPGetRequest<String> request = new DTMHTTPGetRequest<String>(String.class, url("/missing")) {
            @Override
            protected String onProcessData(byte[] data) {
                return text(data);
            }
        };

        try {
            request.loadDataFromNetwork();
            fail();
        } catch (IOException expected) {
            // The message is the error body text, not the status line.
            assertEquals("no such thing", expected.getMessage());
        }
    }
}
