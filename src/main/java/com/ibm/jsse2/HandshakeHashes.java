/*
 * Keeps every handshake message byte in one buffer and hashes the whole buffer each time a digest
 * is requested. Messages must be added with update in the order they are sent or received, and a
 * digest covers only what was added before it was taken.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// The transcript of the handshake messages, and the digests of it that the
// Finished and CertificateVerify messages take
final class HandshakeHashes {

    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

    // adds handshake message bytes to the transcript
    void update(byte[] bytes, int offset, int length) {
        messages.write(bytes, offset, length);
    }

    // a digest of the transcript so far, for the caller to finish
    MessageDigest getMD5() {
        // Each call makes a new digest over the whole transcript, so a caller may add input before
        // finishing it without changing the transcript.
        return digestOf("MD5");
    }

    MessageDigest getSHA() {
        return digestOf("SHA-1");
    }

    // the transcript hash under a TLS 1.2 PRF's hash algorithm
    byte[] getDigest(String algorithm) {
        // With SHA-256, for example, the result is 32 bytes.
        return digestOf(algorithm).digest();
    }

    // what a TLS 1.2 CertificateVerify signs: the messages themselves,
    // which its signature algorithm hashes
    byte[] getCombinedHash() {
        return messages.toByteArray();
    }

    private MessageDigest digestOf(String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // toByteArray copies the buffer, so the cost of each call grows with the transcript.
            digest.update(messages.toByteArray());
            return digest;
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm becomes an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
