/*
 * Computes the record MAC for one direction of a connection. The constructor maps the suite's MAC
 * algorithm and the protocol version to an HMAC algorithm name held in STRINGS, then gets a
 * javax.crypto.Mac and keys it once. computeMac and computeMacBuffer then feed it an optional
 * header from buildHeader and the record bytes, and finish. Because doFinal resets the Mac to its
 * keyed state, each call stands alone. The shared no-arg instance carries no Mac and no key.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class MAC extends CipherState {

    // strings are kept masked in the class file and unmasked on class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    final static MAC instance = new MAC();

    private static final Debug debug = Debug.getInstance(decode(""));

    private static final byte[] emptyBytes = new byte[0];

    // parameters of this Mac (hash algorithm)
    private final CipherSuite.MacAlgorithm params;

    private final javax.crypto.Mac mac;

    private final SecretKey key;

    /**
     * Built with NO_MAC and a null Mac; computeMac and computeMacBuffer touch mac only when
     * params.hashLength is not zero.
     */
    private MAC() {
        super();
        params = CipherSuite.NO_MAC;
        mac = null;
        key = null;
    }

    // Constructor with HASH algorithm and Mac key.
    MAC(CipherSuite.MacAlgorithm params, ProtocolVersion protocolVersion, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {

        super(protocolVersion);
        this.params = params;
        this.key = key;

        // the version-dependent MACs pick their algorithm by this check
        boolean newerProtocol = protocolVersion.value >= ProtocolVersion.MAC_THRESHOLD.value;

        // lookup HMAC algorithm name
        String algorithm;

        if (params == CipherSuite.MD5_MAC) {
            algorithm = newerProtocol ? STRINGS[3] : STRINGS[8];
        } else if (params == CipherSuite.SHA_MAC) {
            algorithm = newerProtocol ? STRINGS[6] : STRINGS[2];
        } else if (params == CipherSuite.SHA256_MAC) {
            algorithm = STRINGS[5];
        } else if (params == CipherSuite.SHA384_MAC) {
            algorithm = STRINGS[4];
        } else {
            // Any other MAC algorithm stops construction with a RuntimeException naming it.
            throw new RuntimeException(STRINGS[9] + params);
        }

        mac = CryptoFactory.getMac(algorithm);
        // Keying here means a bad key fails at construction with InvalidKeyException rather than
        // at the first record.
        mac.init(key);

        if (debug != null && Debug.isOn(STRINGS[0])) {
            System.out.println(STRINGS[1]
                                + algorithm + STRINGS[7] + mac.getProvider());
        }
    }

    // unmasks a string stored in the class file
    private static String decode(String masked) {
        // XORs each char with a mask that cycles through 56, 20, 72, 112 and 126 by index mod 5,
        // so running it twice gives back the input; the result is interned.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * These lengths come straight from the suite's MAC algorithm; RecordProtocol uses the hash
     * length to find the MAC at a record's end and the block length in calculateRemainingLength.
     */
    int getHashLength() {
        return params.hashLength;
    }

    int getBlockLength() {
        return params.blockLength;
    }

    int getOutputLength() {
        return params.outputLength;
    }

    final byte[] computeMac(byte type, byte[] buffer, int offset, int len,
            boolean useCompatibilityMode) {
        // A zero hash length means no MAC: the shared empty array comes back and the Mac is never
        // used.
        if (params.hashLength == 0) {
            return emptyBytes;
        }

        // With the flag false, the header from buildHeader for this type and length goes into the
        // MAC before the data; with it true, only the data bytes are hashed.
        if (useCompatibilityMode == false) {
            byte[] aad = buildHeader(type, len);
            mac.update(aad);
        }
        mac.update(buffer, offset, len);
        return mac.doFinal();
    }

    final byte[] computeMacBuffer(byte type, ByteBuffer bb,
            boolean useCompatibilityMode) {
        if (params.hashLength == 0) {
            return emptyBytes;
        }

        if (useCompatibilityMode == false) {
            byte[] aad = buildHeader(type, bb.remaining());
            mac.update(aad);
        }

        // update uses up bb: its position ends at its limit, so a caller that reads the record
        // afterwards must save or reset the position.
        mac.update(bb);
        return mac.doFinal();
    }

    void destroyKey() {
        // only a P11Key can be destroyed
        if (key == null || (key instanceof P11Key) == false) {
            return;
        }

        try {
            if (debug != null && Debug.isOn(STRINGS[11])) {
                System.out.println(STRINGS[10]);
            }
            ((P11Key) key).rm();
        } catch (Exception e) {
            // ignore failures
        }
    }
}
