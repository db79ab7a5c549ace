/*
 * Wraps one HttpURLConnection. The constructor opens it with 10-second connect and read timeouts.
 * post sends the body and packs the status, headers, content type and body stream into a
 * StreamResponse linked back to this connection. close disconnects.
 */
package jp.jalvevik.sdk.response;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request; the StreamResponse it gives closes it.
 */
public class Connection implements Closeable {
    private static final int TIMEOUT_MILLIS = 10000;

    private final HttpURLConnection urlConnection;

    public Connection(URL url) throws IOException {
        // The cast needs an http or https URL; other schemes throw ClassCastException.
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
        urlConnection.setReadTimeout(TIMEOUT_MILLIS);
    }

    /**
     * Sends body as a POST and opens the answer, an error status's included.
     */
    public StreamResponse post(String contentType, byte[] body) throws IOException {
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", contentType);
            urlConnection.setDoOutput(true);
            try (OutputStream out = urlConnection.getOutputStream()) {
                out.write(body);
            }
            StreamResponse response = new StreamResponse() {
            };
            response.setConnection(this);
            response.setStatusCode(urlConnection.getResponseCode());
            response.setHeaders(urlConnection.getHeaderFields());
            response.setContentType(urlConnection.getContentType());
            InputStream error = urlConnection.getErrorStream();
            // The error stream is null for successful answers. Preferring it lets 4xx and 5xx
            // bodies be read, where getInputStream would throw.
            response.setStream(error != null ? error : urlConnection.getInputStream());
            return response;
        } catch (IOException e) {
            // Disconnects here because no response exists to close the connection later.
            urlConnection.disconnect();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        urlConnection.disconnect();
    }
}
