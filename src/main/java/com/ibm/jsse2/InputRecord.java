/*
 * Adapts a ByteBuffer to an InputStream, giving out one byte per read and using up the buffer as
 * it goes.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

// Reads the bytes of a buffer, moving its position
final class InputRecord extends InputStream {

    private final ByteBuffer buffer;

    InputRecord(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // The & 0xFF keeps a byte such as 0xFF at 255 rather than -1, which would read as the end
        // of the stream.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }
}
