/*
 * A demonstration that prints what was sent rather than asserting it. A MockWebServer dispatcher
 * echoes each request's method, path, headers and body. Search shows the one-class style, filling
 * pairs and headers in its constructor. Upload shows the request-plus-implementation style, where
 * onPrepareRequest fills a multipart implementation on each load.
 */
package id.brirero.android.lib.http;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app and RoboSpice: sends two requests through loadDataFromNetwork() to a MockWebServer
 * that echoes each request back, and prints the answers. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static class Search extends DTMHTTPGetRequest<String> {
        Search(String url) {
            super(String.class, url);
            // The space in the value is percent-encoded on the way out, as the GET tests expect,
            // so the echoed path shows coffee%20beans.
            addQuery("q", "coffee beans");
            addQuery("page", "2");
            getHeaders().add(new BasicHeader("X-App", "example"));
        }

        @Override
        protected String onProcessData(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static class Upload extends DTMHTTPRequest<String, DTMHTTPMultipartPostImplementation> {
        private final File file;

        Upload(String url, File file) {
            super(String.class, DTMHTTPMultipartPostImplementation.class, url);
            this.file = file;
        }

        @Override
        protected void onPrepareRequest(DTMHTTPMultipartPostImplementation implementation) {
            // The caption goes in as a text part, so it precedes the file part in the echoed body.
            implementation.addQuery("caption", "my notes");
            implementation.addRawFile("notes", "text/plain", file);
        }

        @Override
        protected String onProcessData(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void run() throws Exception {
        // Try-with-resources shuts the server down even if a load throws.
        try (MockWebServer server = new MockWebServer()) {
            // A dispatcher answers every request, so no queue of canned responses has to match the
            // number of calls.
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // readUtf8 consumes the recorded body, so the echo includes the form or
                    // multipart text exactly as sent.
                    return new MockResponse().setBody(request.getMethod() + " " + request.getPath() + "\n"
                            + request.getHeaders() + "\n" + request.getBody().readUtf8());
                }
            });
            server.start();

            // deleteOnExit removes the temp file when the JVM exits, not when the test ends.
            File file = File.createTempFile("notes", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), "Buy more coffee.\n".getBytes(StandardCharsets.UTF_8));

            System.out.println("== GET ==\n" + new Search(server.url("/search").toString()).loadDataFromNetwork());
            System.out.println("== multipart POST ==\n" + new Upload(server.url("/upload").toString(), file).loadDataFromNetwork());
        }
    }
}
