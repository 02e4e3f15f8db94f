/*
 * Sends an HTTP POST as multipart/form-data through the shared OkHttp client, mixing text fields
 * with file parts, and returns the raw response bytes when the status is 2xx. Text fields go into
 * queries. Files go into multipartQueries with a MIME type chosen from the image, audio or video
 * enum or parsed from a raw string. loadDataFromHttpConnection writes all text fields first and
 * then all files, each group in insertion order, then attaches getHeaders and executes
 * synchronously on the calling thread.
 */
package id.brirero.android.lib.http;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.Header;

public abstract class DTMHTTPMultipartPostRequest<RESULT> extends DTMAbstractHTTPRequest<RESULT> {
    /**
     * Text fields; null until the first addQuery or addQueries call.
     */
    private List<Pair<String, String>> queries;
    /**
     * Each entry holds the field name, the part's media type and the file. Only the File object is
     * stored here; its contents are read when the request body is written.
     */
    private List<Triple<String, MediaType, File>> multipartQueries;

    public DTMHTTPMultipartPostRequest(Class<RESULT> resultClass, String url) {
        super(resultClass, url);
    }

    public void addAudioFile(String keyname, AudioType audioType, File file) {
        if (this.multipartQueries == null)
            this.multipartQueries = Collections.synchronizedList(new ArrayList<>());

        MediaType mediaType;

        // A null audioType throws NullPointerException at this switch. MP3 and any constant not
        // listed map to audio/mpeg.
        switch (audioType) {
            case MP3:
                mediaType = MediaType.parse("audio/mpeg");
                break;
            case WAV:
                mediaType = MediaType.parse("audio/x-wav");
                break;
            case MIDI:
                mediaType = MediaType.parse("audio/mid");
                break;
            default:
                mediaType = MediaType.parse("audio/mpeg");
                break;
        }

        this.multipartQueries.add(new ImmutableTriple<>(keyname, mediaType, file));
    }

    public void addImageFile(String keyname, ImageType imageType, File file) {
        if (this.multipartQueries == null)
            this.multipartQueries = Collections.synchronizedList(new ArrayList<>());

        MediaType mediaType;

        // PNG, BMP and GIF get their own types; JPG and any constant not listed use image/jpeg.
        switch (imageType) {
            case PNG:
                mediaType = MediaType.parse("image/png");
                break;
            case JPG:
                mediaType = MediaType.parse("image/jpeg");
                break;
            case BMP:
                mediaType = MediaType.parse("image/bmp");
                break;
            case GIF:
                mediaType = MediaType.parse("image/gif");
                break;
            default:
                mediaType = MediaType.parse("image/jpeg");
                break;
        }

        this.multipartQueries.add(new ImmutableTriple<>(keyname, mediaType, file));
    }

    public void addQueries(List<Pair<String, String>> queries) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<>());

        this.queries.addAll(queries);
    }

    public void addQuery(String param, String value) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<>());

        this.queries.add(new Pair<>(param, value));
    }

    /**
     * The caller's string is parsed as given. If OkHttp cannot parse it, the media type is null
     * and the part is sent without its own Content-Type header.
     */
    public void addRawFile(String keyname, String mediaType, File file) {
        if (this.multipartQueries == null)
            this.multipartQueries = Collections.synchronizedList(new ArrayList<>());

        MediaType media = MediaType.parse(mediaType);

        this.multipartQueries.add(new ImmutableTriple<>(keyname, media, file));
    }

    public void addVideoFile(String keyname, VideoType videoType, File file) {
        if (this.multipartQueries == null)
            this.multipartQueries = Collections.synchronizedList(new ArrayList<>());

        MediaType mediaType;

        // MPEG and any constant not listed map to video/mpeg; MOV is sent as video/quicktime and
        // AVI as video/x-msvideo.
        switch (videoType) {
            case MPEG:
                mediaType = MediaType.parse("video/mpeg");
                break;
            case MP4:
                mediaType = MediaType.parse("video/mp4");
                break;
            case MOV:
                mediaType = MediaType.parse("video/quicktime");
                break;
            case AVI:
                mediaType = MediaType.parse("video/x-msvideo");
                break;
            default:
                mediaType = MediaType.parse("video/mpeg");
                break;
        }

        this.multipartQueries.add(new ImmutableTriple<>(keyname, mediaType, file));
    }

    @Override
    protected byte[] loadDataFromHttpConnection() throws IOException {
        // FORM sets the multipart subtype to form-data, so each part gets a Content-Disposition
        // header naming its field.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (this.queries != null && !this.queries.isEmpty()) {
            for (Pair<String, String> query : this.queries) {
                builder.addFormDataPart(query.first, query.second);
            }
        }

        if (this.multipartQueries != null && !this.multipartQueries.isEmpty()) {
            for (Triple<String, MediaType, File> query : this.multipartQueries) {
                // The file name is passed as null, so file parts carry only the field name and no
                // filename attribute.
                builder.addFormDataPart(query.getLeft(), null, RequestBody.create(query.getMiddle(), query.getRight()));
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // If neither a field nor a file was added, the multipart builder has no parts and build
        // throws IllegalStateException before any call is made.
        requestBuilder.post(builder.build());

        if (getHeaders() != null && !getHeaders().isEmpty()) {
            for (Header header : getHeaders()) {
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
        }

        Request request = requestBuilder.build();

        Call call = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request);
        Response response = call.execute();

        // Statuses 200 to 299 return the body bytes; any other raises IOException whose message is
        // the response body text.
        if (response.code() >= 200 && response.code() < 300) {
            return response.body().bytes();
        } else {
            throw new IOException(response.body().string());
        }
    }

    @Override
    protected abstract RESULT onProcessData(byte[] data) throws Exception;

    /**
     * Each constant maps to one MIME type inside the matching add method.
     */
    public enum ImageType {
        PNG, JPG, BMP, GIF
    }

    public enum AudioType {
        MP3, WAV, MIDI
    }

    public enum VideoType {
        MPEG, MP4, MOV, AVI
    }
}
