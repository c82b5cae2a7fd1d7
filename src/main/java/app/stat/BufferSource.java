/*
 * Contract for a chainable byte-buffer source that reports readiness, closure and frame count.
 */
package app.stat;

import java.nio.ByteBuffer;

public interface BufferSource {
    ByteBuffer getBuffer();
    boolean isReady();
    boolean isClosed();
    int getFrameCount();
    void setNext(BufferSource next);
}
