/*
 * Holds a response's body stream, its connection and its status code, which subclasses fill in
 * through the protected setters. Callers read the body directly or hand the response to a content
 * loader, and both paths require the stream to be set. Closing releases the connection and then
 * the stream, logging close failures instead of throwing them.
 */
package jp.jalvevik.sdk.response;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import jp.jalvevik.sdk.core.util.AdsLogger;

abstract public class StreamResponse implements Closeable {
    private Connection connection;
    private InputStream stream;
    private Map<String, List<String>> headers = null;
    private int statusCode = 0;
    private String contentType = null;

    protected void setConnection(Connection connection) {
        this.connection = connection;
    }

    public InputStream getStream() {
        ensureOpen();
        return stream;
    }

    protected void setStream(InputStream stream) {
        this.stream = stream;
    }

    public <T> T load(final ContentLoader<T> contentLoader) throws IOException {
        ensureOpen();
        if (contentLoader == null) {
            throw new NullPointerException("contentLoader is null");
        }
        // The loader gets this open response, so it can read through getStream before its content
        // is returned.
        contentLoader.load(this);
        return contentLoader.getContent();
    }

    protected void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    protected void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    protected void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void close() {

        // Fields are cleared before closing, so a repeated close does nothing and later getStream
        // or load calls throw IllegalStateException.
        Connection connection = this.connection;
        InputStream inputStream = this.stream;

        this.connection = null;
        this.stream = null;

        // A failure closing the connection is only logged, so the stream below is still closed.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                AdsLogger.log(e.getMessage(), e);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                AdsLogger.log(e.getMessage(), e);
            }
        }
    }

    /**
     * A stream that was never set counts as closed as well.
     */
    private void ensureOpen() {
        if (stream == null) {
            throw new IllegalStateException("The stream was closed.");
        }
    }
}
