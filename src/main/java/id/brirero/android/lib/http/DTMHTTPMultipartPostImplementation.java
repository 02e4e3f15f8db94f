package id.brirero.android.lib.http;

import android.util.Log;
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

/**
 * Sends a multipart POST. Each text query becomes a form field, and each file becomes a part with
 * the media type chosen when it was added.
 */
public class DTMHTTPMultipartPostImplementation extends DTMAbstractHTTPImplementation {
    private List<Pair<String, String>> queries;
    private List<Triple<String, MediaType, File>> multipartQueries;
    private MediaType postContentType = null;

    public enum ImageType {
        PNG, JPG, BMP, GIF
    }

    public enum AudioType {
        MP3, WAV, MIDI
    }

    public enum VideoType {
        MPEG, MP4, MOV, AVI
    }

    /**
     * Add Audio file to be posted.
     *
     * @param key    Key/name
     * @param type   Audio type
     * @param source File
     */
    public void addAudioFile(String key, AudioType type, File source) {
        // Created on first use and synchronized, so adds from several threads do not corrupt it.
        if (multipartQueries == null) {
            multipartQueries = Collections.synchronizedList(new ArrayList<Triple<String, MediaType, File>>());
        }
        MediaType mediaType;
        switch (type) {
            case MP3:
                mediaType = MediaType.parse("audio/mpeg");
                break;
            case WAV:
                mediaType = MediaType.parse("audio/x-wav");
                break;
            case MIDI:
                mediaType = MediaType.parse("audio/mid");
                break;
            // Reached only by a constant without its own case. It falls back to audio/mpeg.
            default:
                mediaType = MediaType.parse("audio/mpeg");
        }
        multipartQueries.add(new ImmutableTriple<>(key, mediaType, source));
    }

    /**
     * Add Image file to be posted.
     *
     * @param key    Key/name
     * @param type   Image type
     * @param source File
     */
    public void addImageFile(String key, ImageType type, File source) {
        if (multipartQueries == null) {
            multipartQueries = Collections.synchronizedList(new ArrayList<Triple<String, MediaType, File>>());
        }
        MediaType mediaType;
        switch (type) {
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
            // Reached only by a constant without its own case. It falls back to image/jpeg.
            default:
                mediaType = MediaType.parse("image/jpeg");
        }
        multipartQueries.add(new ImmutableTriple<>(key, mediaType, source));
    }

    /**
     * Add Video file to be posted.
     *
     * @param key    Key/name
     * @param type   Video type
     * @param source File
     */
    public void addVideoFile(String key, VideoType type, File source) {
        if (multipartQueries == null) {
            multipartQueries = Collections.synchronizedList(new ArrayList<Triple<String, MediaType, File>>());
        }
        MediaType mediaType;
        switch (type) {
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
            // Reached only by a constant without its own case. It falls back to video/mpeg.
            default:
                mediaType = MediaType.parse("video/mpeg");
        }
        multipartQueries.add(new ImmutableTriple<>(key, mediaType, source));
    }

    /**
     * Add file with custom content type to be posted.
     * IMPORTANT : Make sure content type is valid.
     *
     * @param key         Key/name
     * @param contentType Content type
     * @param source      File
     */
    public void addRawFile(String key, String contentType, File source) {
        if (multipartQueries == null) {
            multipartQueries = Collections.synchronizedList(new ArrayList<Triple<String, MediaType, File>>());
        }
        // MediaType.parse returns null for a malformed string. The part is then sent without a
        // Content-Type.
        MediaType mediaType = MediaType.parse(contentType);
        multipartQueries.add(new ImmutableTriple<>(key, mediaType, source));
    }

    /**
     * Set content type for the post.
     *
     * @param contentType MediaType for the post
     */
    public void setPostContentType(MediaType contentType) {
        // Passing null restores the default choice made when the body is built.
        this.postContentType = contentType;
    }

    /**
     * Add list of queries to be sent as post parameters.
     *
     * @param queries List of queries
     */
    public void addQueries(List<Pair<String, String>> queries) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<Pair<String, String>>());

        this.queries.addAll(queries);
    }

    /**
     * Add a query to be sent as post parameter.
     *
     * @param name  Query name
     * @param value Query value
     */
    public void addQuery(String name, String value) {
        if (this.queries == null)
            this.queries = Collections.synchronizedList(new ArrayList<Pair<String, String>>());

        this.queries.add(new Pair<>(name, value));
    }

    @Override
    protected byte[] loadDataFromHttpConnection() throws IOException {
        // A fixed boundary string separates the parts, so every request built here uses the same
        // one.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder("----------V2ymHFg03ehbqgZCaKO6jy");

        if (queries != null && !queries.isEmpty()) {
            for (Pair<String, String> query : queries) {
                multipartBuilder.addFormDataPart(query.first, query.second);
            }
        }
        // Files are added after all text fields, so text parts always come first whatever the call
        // order. No filename is given, and each file is read only when the body is written.
        if (multipartQueries != null && !multipartQueries.isEmpty()) {
            for (Triple<String, MediaType, File> query : multipartQueries) {
                multipartBuilder.addFormDataPart(query.getLeft(), null, RequestBody.create(query.getMiddle(), query.getRight()));
            }
        }

        // An explicit type wins. Otherwise multipart/form-data is used. setType rejects a media
        // type whose type is not multipart.
        if (postContentType != null) {
            multipartBuilder.setType(postContentType);
        } else {
            multipartBuilder.setType(MediaType.parse("multipart/form-data"));
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // build() throws IllegalStateException if neither queries nor files were added, because a
        // multipart body needs at least one part.
        builder.post(multipartBuilder.build());

        if (getHeaders() != null && !getHeaders().isEmpty()) {
            for (Header header : getHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        Log.d("DTM Library", "test 1 = "+builder.toString());
        Request request = builder.build();

        Call call = DTMHTTPClient.getInstance().getOkHttpClient().newCall(request);
        Response response = call.execute();

        // Only 2xx codes return the body bytes. Anything else becomes an IOException carrying the
        // response body text.
        if (response.code()>=200 && response.code()<300) {
            return response.body().bytes();
        } else {
            throw new IOException(response.body().string());
        }
    }
}
