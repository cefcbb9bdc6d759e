/*
 * Collects the extensions of a hello, either parsed from input or added one by one for sending,
 * and writes them as a block with a two-byte total length. length and write agree: length counts
 * the two length bytes plus every extension, and write puts length minus 2 in front.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

// The extensions that end a hello: a two byte total length, then each extension;
// nothing at all is written when there are none
final class HelloExtensions {

    private final List<HelloExtension> extensions = new ArrayList<>();

    HelloExtensions() {
    }

    HelloExtensions(ByteInput input) throws IOException {
        // Input that ends before these two bytes makes readUint16 throw.
        int remaining = input.readUint16();
        while (remaining > 0) {
            HelloExtension extension = new HelloExtension(input.readUint16(), input.readVector16());
            extensions.add(extension);
            // Each extension takes four bytes plus its data.
            remaining -= extension.length();
        }
        // A negative remainder means the last extension ran past the stated total: a total of 10
        // with one 8-byte extension uses 12 and leaves -2.
        if (remaining != 0) {
            throw new SSLProtocolException("Hello extensions overrun their length");
        }
    }

    void add(HelloExtension extension) {
        extensions.add(extension);
    }

    int length() {
        if (extensions.isEmpty()) {
            return 0;
        }
        // Two extensions with 3 and 5 data bytes give 2 + 7 + 9 = 18, and write then puts 16 in
        // front.
        int length = 2;
        for (HelloExtension extension : extensions) {
            length += extension.length();
        }
        return length;
    }

    void write(HandshakeOutput output) throws IOException {
        // With no extensions nothing is written, not even the length, matching length() returning
        // 0.
        if (extensions.isEmpty()) {
            return;
        }
        output.writeUint16(length() - 2);
        for (HelloExtension extension : extensions) {
            extension.write(output);
        }
    }

    void print(PrintStream out) {
        for (HelloExtension extension : extensions) {
            out.println(extension);
        }
    }
}
