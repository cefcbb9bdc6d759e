/*
 * Builds the extension body in one array, sized from the collection.
 */
package com.ibm.jsse2;

import java.util.Collection;

// The signature_algorithms extension (type 13): a two byte list length, then a
// hash and a signature byte per algorithm
final class SignatureAlgorithmsExtension extends HelloExtension {

    SignatureAlgorithmsExtension(Collection<SignatureAndHashAlgorithm> algorithms) {
        super(13, encode(algorithms));
    }

    private static byte[] encode(Collection<SignatureAndHashAlgorithm> algorithms) {
        int length = algorithms.size() * SignatureAndHashAlgorithm.encodedLength();
        byte[] data = new byte[2 + length];
        // The length goes in big-endian. If encodedLength() is 2, three algorithms give a length
        // of 6 and an 8-byte array; an empty collection gives just two zero bytes.
        data[0] = (byte) (length >> 8);
        data[1] = (byte) length;
        int i = 2;
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            data[i++] = (byte) algorithm.getHash();
            data[i++] = (byte) algorithm.getSignature();
        }
        return data;
    }
}
