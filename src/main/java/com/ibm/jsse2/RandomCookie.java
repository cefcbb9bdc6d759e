/*
 * Produces or reads the 32-byte hello random. The generated form overwrites the first four random
 * bytes with the current time in seconds.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.net.ssl.SSLProtocolException;

// The 32 random bytes of a hello: the time in seconds (gmt_unix_time), then 28 random bytes
final class RandomCookie {

    final byte[] randomBytes = new byte[32];

    RandomCookie(SecureRandom generator) {
        generator.nextBytes(randomBytes);
        int time = (int) (System.currentTimeMillis() / 1000);
        // The time goes in big-endian, so 0x12345678 becomes bytes 12 34 56 78; the int cast keeps
        // only the low 32 bits of the seconds.
        for (int i = 0; i < 4; i++) {
            randomBytes[i] = (byte) (time >> (24 - 8 * i));
        }
    }

    RandomCookie(ByteInput input) throws IOException {
        // Fewer than 32 bytes from the peer is a protocol error.
        if (input.read(randomBytes) != randomBytes.length) {
            throw new SSLProtocolException("Hello random too short");
        }
    }

    void write(HandshakeOutput output) throws IOException {
        output.write(randomBytes);
    }

    void print(PrintStream out) {
        // 0xFFL widens the top byte as a long, so a time with its high bit set prints as positive;
        // the hex covers only bytes 4 to 31.
        long time = ((randomBytes[0] & 0xFFL) << 24) | ((randomBytes[1] & 0xFF) << 16)
                | ((randomBytes[2] & 0xFF) << 8) | (randomBytes[3] & 0xFF);
        out.println("GMT: " + time + " random_bytes: {"
                + HexFormat.ofDelimiter(" ").formatHex(randomBytes, 4, 32) + "}");
    }
}
