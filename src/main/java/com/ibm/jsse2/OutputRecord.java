/*
 * Copies application bytes from source into buffer, one record's worth at a time. advance narrows
 * source's limit, so finish must be called afterwards to restore the limit recorded at
 * construction.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

// Application data on its way into records: the records are built in buffer
// from the bytes of source
final class OutputRecord {

    final ByteBuffer buffer;

    private final ByteBuffer source;

    private final int end;

    OutputRecord(ByteBuffer source, ByteBuffer buffer) {
        this.source = source;
        this.buffer = buffer;
        this.end = source.limit();
    }

    // application bytes not yet in a record
    int remaining() {
        return end - source.position();
    }

    // moves length application bytes into buffer, narrowing the source to them
    void advance(int length) {
        // Example: with position 0 and end 100, advance(40) copies bytes 0 to 39 and leaves
        // remaining() at 60; length must not exceed remaining().
        source.limit(source.position() + length);
        buffer.put(source);
    }

    // gives the source back its whole limit
    void finish() {
        source.limit(end);
    }
}
