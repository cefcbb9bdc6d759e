package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

// Hands records to the peer over the connection's output stream
final class Transport {

    private final OutputStream out;

    Transport(OutputStream out) {
        this.out = out;
    }

    // writes the buffer's remaining bytes
    void write(ByteBuffer bb) throws IOException {
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        out.write(bytes);
        out.flush();
    }
}
