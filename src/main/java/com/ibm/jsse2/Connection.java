/*
 * Reads the peer's protected records once the handshake is over. fill reads one record from the
 * stream into a RecordProtocol the caller supplies, opens it with this connection's read state and
 * cipher, and accepts only application data. Alerts and the end of the stream mark the connection
 * closed, and handleError closes it on any failure before passing the failure on.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

// The read side of a connection once its handshake is done: records come
// from the input stream and are opened with the read state and cipher
final class Connection {

    private final InputStream in;

    private final CipherState readState;

    private final RecordCipher readCipher;

    private boolean closed;

    Connection(InputStream in, CipherState readState, RecordCipher readCipher) {
        this.in = in;
        this.readState = readState;
        this.readCipher = readCipher;
    }

    boolean isClosed() {
        return closed;
    }

    // bytes waiting in the input stream
    int pendingCount() throws IOException {
        // Counts raw bytes still in the stream, not decrypted application data, and may be zero
        // even when more will arrive.
        return in.available();
    }

    // reads and opens the next record; the end of the stream or an alert
    // closes the connection
    void fill(RecordProtocol record) throws IOException, BadPaddingException {
        record.formatKnown = true;
        if (!record.read(in, null)) {
            closed = true;
            return;
        }
        record.decryptBuffered(readState, readCipher);
        // Content type 21 is an alert and 23 is application data; an alert closes the connection
        // and any other type fails.
        if (record.getContentType() == 21) {
            closed = true;
        } else if (record.getContentType() != 23) {
            throw new SSLProtocolException("Unexpected "
                    + RecordProtocol.contentTypeName(record.getContentType()) + " record");
        }
    }

    // closes the connection and passes the failure on
    void handleError(Exception e) throws IOException {
        closed = true;
        // Always throws: an IOException goes out unchanged and any other failure is wrapped in an
        // SSLException.
        throw e instanceof IOException ? (IOException) e : new SSLException(e);
    }

    void close() throws IOException {
        closed = true;
        in.close();
    }
}
