/*
 * Two-step reader: load consumes a response's stream, then getContent returns the result.
 */
package jp.jalvevik.sdk.response;

import java.io.IOException;

/**
 * Reads a response's stream into its content.
 */
public interface ContentLoader<T> {
    void load(StreamResponse response) throws IOException;

    T getContent();
}
