/*
 * Checks StreamResponse's states. Reading before a stream is set throws IllegalStateException, and
 * a null loader throws NullPointerException while the response is open. load returns what the
 * loader gathered, and a second close is allowed.
 */
package jp.jalvevik.sdk.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StreamResponseTest {

    @Test
    public void onlyAnOpenResponseReadsAndItsLoaderMustBeGiven() throws Exception {
        StreamResponse response = new StreamResponse() {
        };
        assertThrows(IllegalStateException.class, response::getStream);

        response.setStream(new ByteArrayInputStream(new byte[] {7}));
        assertThrows(NullPointerException.class, () -> response.load(null));
        // The loader reads the single byte 7 from the stream, and load returns its getContent.
        assertEquals(Integer.valueOf(7), response.load(new ContentLoader<Integer>() {
            private int content;

            @Override
            public void load(StreamResponse loaded) throws java.io.IOException {
                content = loaded.getStream().read();
            }

            @Override
            public Integer getContent() {
                return content;
            }
        }));

        response.close();
        response.close();
        // Closed is checked before the null loader, so this throws IllegalStateException rather
        // than NullPointerException.
        assertThrows(IllegalStateException.class, () -> response.load(null));
    }
}
