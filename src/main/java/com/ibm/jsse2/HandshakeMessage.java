/*
 * Models the TLS handshake messages as nested subclasses, each of which can be built locally for
 * sending or parsed from a ByteInput, and each of which reports its type, its body length and its
 * encoded body. writeTo frames every message the same way: one type byte, then a 24-bit length
 * taken from getBodyLength, then writeBody. Each subclass's getBodyLength must therefore equal
 * exactly the number of bytes its writeBody emits. Finished, CertificateVerify and the three
 * server key exchange classes feed digests or signatures with the same field bytes they serialize,
 * and they branch on ProtocolVersion to choose behaviour below TLS 1.0, for TLS 1.0/1.1, or for
 * TLS 1.2 and later. Shared statics hold the type codes, the pad arrays for the keyed digest and
 * the debug switch that gates detailed printing.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

public abstract class HandshakeMessage
{
    /**
     * Type codes returned by the subclasses' getType; writeTo sends the chosen code as the first
     * byte of the header, ahead of the length.
     */
    static final byte HELLO_REQUEST = 0;
    static final byte CLIENT_HELLO = 1;
    static final byte SERVER_HELLO = 2;
    static final byte CERTIFICATE = 11;
    static final byte SERVER_KEY_EXCHANGE = 12;
    static final byte CERTIFICATE_REQUEST = 13;
    static final byte SERVER_HELLO_DONE = 14;
    static final byte CERTIFICATE_VERIFY = 15;
    static final byte CLIENT_KEY_EXCHANGE = 16;
    static final byte FINISHED = 20;
    /**
     * Assigned once in the static initializer. Every print method tests it for null before calling
     * Debug.isOn, so detailed output appears only when it is non-null and the named option is
     * switched on.
     */
    public static final Debug debug;

    /**
     * Returns an int, but writeTo sends it as a single byte, so the values used must fit in
     * 0..255.
     */
    abstract int getType();

    /**
     * Counts body bytes only, not the four header bytes writeTo adds. It must agree byte for byte
     * with writeBody, because the receiver uses this length to find the end of the body.
     */
    abstract int getBodyLength();

    HandshakeMessage() {
    }

    /**
     * Returns the big-endian magnitude without the sign byte that BigInteger.toByteArray adds when
     * the top bit is set. For example, 255 encodes as {0x00, 0xFF} and comes back as {0xFF}, while
     * 127 stays {0x7F}.
     */
    static byte[] unsignedBytes(final BigInteger bi) {
        byte[] bytes = bi.toByteArray();
        // The length check keeps zero, which encodes as the single byte {0x00}, from turning into
        // an empty array.
        if (bytes.length > 1 && bytes[0] == 0) {
            final byte[] newBytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, newBytes, 0, newBytes.length);
            bytes = newBytes;
        }
        return bytes;
    }

    /**
     * Called by writeTo only after the header is written, so it must emit exactly getBodyLength
     * bytes and nothing else.
     */
    abstract void writeBody(final HandshakeOutput output) throws IOException;

    /**
     * Always prints a one-line summary; the subclasses print more only when debug is set and their
     * option is on.
     */
    abstract void print(PrintStream out) throws IOException;

    /**
     * Builds an array of the given length in which every byte holds the same value; the static
     * initializer uses it for the four pad arrays.
     */
    private static byte[] filledBytes(final int value, final int length) {
        final byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte)value);
        return bytes;
    }

    // XORs each character with the key, cycling through it, and interns the result
    static String unmask(final String masked, final int[] key) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // The key index wraps with the modulo, so with a five-entry key the sixth character
            // reuses key[0], the seventh key[1], and so on.
            chars[i] = (char)(chars[i] ^ key[i % key.length]);
        }
        // intern returns the pooled instance, so equal results from different calls are the same
        // String object.
        return new String(chars).intern();
    }

    /**
     * Frames and writes one message: the type byte, a 24-bit body length, then the body.
     * getBodyLength is called first, which also lets subclasses such as CertificateMsg prepare
     * cached encodings before writeBody runs.
     */
    final void writeTo(final HandshakeOutput hos) throws IOException {
        final int length = this.getBodyLength();
        // 16777216 is 2^24, one more than the largest value a 24-bit length can carry. A
        // 16777215-byte body is written, while a 16777216-byte body throws before any byte reaches
        // the output.
        if (length >= 16777216) {
            throw new SSLException(HandshakeMessage.strings[1] + this.getType() + HandshakeMessage.strings[0] + length);
        }
        // The header order (type, then length) must not change, because the parsing side reads the
        // type byte before the 24-bit length.
        hos.write(this.getType());
        hos.writeUint24(length);
        this.writeBody(hos);
    }

    /**
     * Message text for the exception in writeTo, filled in by the static initializer below through
     * unmask.
     */
    private static final String[] strings;
    
    static {
        // Every entry of this class's string table and the debug lookup name go through unmask
        // with this one key.
        final int[] key = { 96, 43, 108, 42, 23 };
        strings = new String[2];
        HandshakeMessage.strings[0] = unmask("", key);
        HandshakeMessage.strings[1] = unmask("", key);

        debug = Debug.getInstance(unmask("", key));

        // Pads used only by CertificateVerify.updateDigestWithKey: the MD5 pads are 48 bytes and
        // the SHA pads 40 bytes, each filled with one repeated value. The fields are declared
        // further down; Java permits plain assignment to them here, but nothing in this block may
        // read them before these lines.
        MD5_PAD1 = filledBytes(54, 48);
        MD5_PAD2 = filledBytes(92, 48);
        SHA_PAD1 = filledBytes(54, 40);
        SHA_PAD2 = filledBytes(92, 40);
    }
    
    static final byte[] MD5_PAD1;
    static final byte[] MD5_PAD2;
    static final byte[] SHA_PAD1;
    static final byte[] SHA_PAD2;
    
    /**
     * Holds the verify data that closes a handshake. The sender computes it from the running
     * handshake hashes and the master key, while the receiver parses the received bytes and calls
     * verify with its own hashes and key to compare.
     */
    static final class Finished extends HandshakeMessage
    {
        /**
         * The version picks the computation in computeVerifyData and the length read by the
         * parsing constructor; the cipher suite supplies the PRF for TLS 1.2 and later.
         */
        private ProtocolVersion protocolVersion;
        private CipherSuite cipherSuite;
        /**
         * 12 bytes for TLS 1.0 and later, 36 bytes below TLS 1.0; it is both what gets written and
         * what verify compares against.
         */
        private byte[] verifyData;
        /**
         * Sender types accepted by computeVerifyData; any other value makes it throw a
         * RuntimeException.
         */
        static final int CLIENT = 1;
        static final int SERVER = 2;
        /**
         * Four-byte sender constants, hashed ahead of the keyed pads only in the path below TLS
         * 1.0; the TLS paths use the label strings instead.
         */
        private static final byte[] CLIENT_SENDER;
        private static final byte[] SERVER_SENDER;
        
        /**
         * Sending side: computes the verify data at construction, so the handshake hashes must
         * already cover every message that precedes this Finished.
         */
        Finished(final ProtocolVersion protocolVersion, final HandshakeHashes handshakeHashes, final int senderType, final SecretKey secretKey, final CipherSuite cipherSuite) {
            this.protocolVersion = protocolVersion;
            this.cipherSuite = cipherSuite;
            this.verifyData = this.computeVerifyData(handshakeHashes, senderType, secretKey);
        }
        
        /**
         * Receiving side: reads exactly 12 bytes for TLS 1.0 and later, or 36 bytes (16 from MD5
         * plus 20 from SHA) below TLS 1.0, matching the length computeVerifyData produces for the
         * same version.
         */
        Finished(final ProtocolVersion protocolVersion, final ByteInput byteInput, final CipherSuite cipherSuite) throws IOException {
            this.protocolVersion = protocolVersion;
            this.cipherSuite = cipherSuite;
            byteInput.read(this.verifyData = new byte[(protocolVersion.value >= ProtocolVersion.TLS10.value) ? 12 : 36]);
        }
        
        /**
         * Recomputes the expected verify data with the local hashes and key and compares it with
         * the received bytes through MessageDigest.isEqual; arrays of different length compare
         * unequal.
         */
        boolean verify(final HandshakeHashes handshakeHashes, final int senderType, final SecretKey secretKey) {
            return MessageDigest.isEqual(this.computeVerifyData(handshakeHashes, senderType, secretKey), this.verifyData);
        }
        
        byte[] getVerifyData() {
            return this.verifyData;
        }
        
        /**
         * Derives the verify data by one of three paths. TLS 1.2 and later run the cipher suite's
         * PRF over the handshake hash; TLS 1.0/1.1 run the PRF over MD5 and SHA digests joined
         * together; below TLS 1.0 a keyed MD5 and SHA construction is used.
         */
        private byte[] computeVerifyData(final HandshakeHashes handshakeHashes, final int senderType, final SecretKey key) {
            final byte[] sender;
            final String label;
            // The sender type picks both the PRF label for the TLS paths and the sender bytes for
            // the path below TLS 1.0, so a client and a server computing over the same hashes get
            // different results.
            if (senderType == CLIENT) {
                sender = Finished.CLIENT_SENDER;
                label = Finished.strings[4];
            }
            else {
                if (senderType != SERVER) {
                    throw new RuntimeException(Finished.strings[6] + senderType);
                }
                sender = Finished.SERVER_SENDER;
                label = Finished.strings[5];
            }
            if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
                try {
                    byte[] hashes;
                    String prfName;
                    CipherSuite.PRF prf;
                    // For TLS 1.2 and later, the seed is a single digest of the handshake taken
                    // with the hash algorithm named by the suite's PRF, and that same PRF drives
                    // the derivation.
                    if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                        hashes = handshakeHashes.getDigest(this.cipherSuite.prf.getHashAlgorithm());
                        prfName = Finished.strings[7];
                        prf = this.cipherSuite.prf;
                    }
                    else {
                        // For TLS 1.0 and 1.1, the seed is 36 bytes: MD5 in bytes 0 to 15 and SHA
                        // in bytes 16 to 35. P_NONE is used as the PRF here, so its getters supply
                        // the hash parameters passed to the spec.
                        final MessageDigest md5 = handshakeHashes.getMD5();
                        final MessageDigest sha = handshakeHashes.getSHA();
                        hashes = new byte[36];
                        // digest(buf, offset, len) finishes the digest into the buffer and resets
                        // that MessageDigest object.
                        md5.digest(hashes, 0, 16);
                        sha.digest(hashes, 16, 20);
                        prfName = Finished.strings[10];
                        prf = CipherSuite.PRF.P_NONE;
                    }
                    final String hashAlgorithm = prf.getHashAlgorithm();
                    final int hashLength = prf.getHashLength();
                    final int blockSize = prf.getBlockSize();
                    // The spec asks for 12 output bytes; the master key, label and seed go in, and
                    // the hash name, hash length and block size come from the PRF chosen above.
                    final TlsPrfParameterSpec tlsPrfParameterSpec = new TlsPrfParameterSpec(key, label, hashes, 12, hashAlgorithm, hashLength, blockSize);
                    // prfName selects the key generator: one name for TLS 1.2 and later, another
                    // for TLS 1.0/1.1.
                    final KeyGenerator keyGenerator = CryptoFactory.getKeyGenerator(prfName);
                    keyGenerator.init(tlsPrfParameterSpec);
                    if (HandshakeMessage.debug != null && Debug.isOn(Finished.strings[11])) {
                        System.out.println(Finished.strings[12] + keyGenerator.getProvider());
                    }
                    // The generated key's encoding is the 12-byte verify data returned to the
                    // constructor or to verify.
                    return keyGenerator.generateKey().getEncoded();
                }
                catch (GeneralSecurityException cause) {
                    // Any provider or parameter failure becomes an unchecked RuntimeException, so
                    // callers of the constructor and verify do not declare
                    // GeneralSecurityException.
                    throw new RuntimeException(Finished.strings[9], cause);
                }
            }
            // Below TLS 1.0: each running digest receives the sender bytes, then the keyed pad
            // sequence, and is then finished into its part of the 36-byte result.
            final MessageDigest md5 = handshakeHashes.getMD5();
            final MessageDigest sha = handshakeHashes.getSHA();
            updateDigest(md5, sender, HandshakeMessage.MD5_PAD1, HandshakeMessage.MD5_PAD2, key);
            updateDigest(sha, sender, HandshakeMessage.SHA_PAD1, HandshakeMessage.SHA_PAD2, key);
            // The layout matches the parsing constructor's 36-byte read: MD5 output in bytes 0 to
            // 15, SHA output in bytes 16 to 35.
            final byte[] result = new byte[36];
            try {
                md5.digest(result, 0, 16);
                sha.digest(result, 16, 20);
                return result;
            }
            catch (DigestException cause2) {
                throw new RuntimeException(Finished.strings[8], cause2);
            }
        }
        
        /**
         * Feeds the sender bytes first and then the keyed inner and outer pad sequence, leaving
         * the digest open so the caller can finish it into the result buffer.
         */
        private static void updateDigest(final MessageDigest messageDigest, final byte[] sender, final byte[] pad1, final byte[] pad2, final SecretKey secretKey) {
            messageDigest.update(sender);
            CertificateVerify.updateDigestWithKey(messageDigest, pad1, pad2, secretKey);
        }
        
        @Override
        int getType() {
            return FINISHED;
        }
        
        @Override
        int getBodyLength() {
            // Only the raw verify data goes in the body: 12 or 36 bytes, with no length prefix.
            return this.verifyData.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.write(this.verifyData);
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            // The verify data bytes are printed only when the debug option named by the string
            // table is on.
            out.println(Finished.strings[2]);
            if (HandshakeMessage.debug != null && Debug.isOn(Finished.strings[1])) {
                Debug.println(out, Finished.strings[3], this.verifyData);
                out.println(Finished.strings[0]);
            }
        }

        private static final String[] strings;
        
        static {
            // Key for unmasking this class's own string table, which holds the PRF labels, the key
            // generator names and the message text.
            final int[] key = { 42, 44, 94, 105, 50 };
            strings = new String[13];

            Finished.strings[0] = unmask("", key);
            Finished.strings[1] = unmask("", key);
            Finished.strings[2] = unmask("", key);
            Finished.strings[3] = unmask("", key);
            Finished.strings[4] = unmask("", key);
            Finished.strings[5] = unmask("", key);
            Finished.strings[6] = unmask("", key);
            Finished.strings[7] = unmask("", key);
            Finished.strings[8] = unmask("", key);
            Finished.strings[9] = unmask("", key);
            Finished.strings[10] = unmask("", key);
            Finished.strings[11] = unmask("", key);
            Finished.strings[12] = unmask("", key);

            CLIENT_SENDER = new byte[] { 0x43, 0x4C, 0x4E, 0x54 };
            SERVER_SENDER = new byte[] { 0x53, 0x52, 0x56, 0x52 };
        }
    }
    
    /**
     * Carries the client's signature over the handshake so far. One constructor signs with the
     * client's private key, the other parses the received signature, and verify checks that
     * signature against the certificate's public key.
     */
    static final class CertificateVerify extends HandshakeMessage
    {
        S protocolVersionPlaceholderGuard;
        ProtocolVersion protocolVersion;
        /**
         * Set only for TLS 1.2 and later, where the hash and signature pair is sent on the wire;
         * it stays null for older versions.
         */
        private SignatureAndHashAlgorithm signatureAlgorithm;
        private byte[] signature;
        
        /**
         * Signing side. For TLS 1.2 and later the caller's negotiated pair names the signature;
         * older versions derive it from the private key's algorithm. initSign must precede
         * feedSignature, and sign must come last.
         */
        CertificateVerify(final ProtocolVersion protocolVersion, final HandshakeHashes handshakeHashes, final PrivateKey privateKey, final SecretKey secretKey, final SecureRandom secureRandom, final SignatureAndHashAlgorithm signatureAlgorithm) throws GeneralSecurityException {
            this.signatureAlgorithm = null;
            this.protocolVersion = protocolVersion;
            final String algorithm = privateKey.getAlgorithm();
            SignatureWrapper signatureWrapper;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = signatureAlgorithm;
                signatureWrapper = new SignatureWrapper(this.signatureAlgorithm.getAlgorithmName(), protocolVersion);
            }
            else {
                signatureWrapper = getSignatureInstance(protocolVersion, algorithm);
            }
            signatureWrapper.initSign(privateKey, secureRandom);
            feedSignature(signatureWrapper, protocolVersion, handshakeHashes, algorithm, secretKey);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * Parses the body. For TLS 1.2 and later it first reads the hash byte and then the
         * signature byte, in the order writeBody writes them, and rejects pairs missing from the
         * locally accepted collection.
         */
        CertificateVerify(final ByteInput byteInput, final Collection<SignatureAndHashAlgorithm> collection, final ProtocolVersion protocolVersion) throws IOException {
            this.signatureAlgorithm = null;
            this.protocolVersion = protocolVersion;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                final int hash = byteInput.readUint8();
                final int sig = byteInput.readUint8();
                // The third argument is 0 here, whereas the CertificateRequest parser passes
                // running positions.
                this.signatureAlgorithm = SignatureAndHashAlgorithm.of(hash, sig, 0);
                if (!collection.contains(this.signatureAlgorithm)) {
                    throw new SSLHandshakeException(CertificateVerify.strings[0]);
                }
            }
            // The signature is a vector with a 16-bit length prefix, present for every version.
            this.signature = byteInput.readVector16();
        }
        
        SignatureAndHashAlgorithm getSignatureAlgorithm() {
            return this.signatureAlgorithm;
        }
        
        /**
         * Verification mirrors the signing constructor: the same choice of signature, the same
         * feedSignature input, then a check of the stored bytes. For TLS 1.2 and later it uses
         * signatureAlgorithm, which only the TLS 1.2 parsing path sets, so the version passed here
         * must match the one used for parsing.
         */
        boolean verify(final ProtocolVersion protocolVersion, final HandshakeHashes handshakeHashes, final PublicKey publicKey, final SecretKey secretKey) throws GeneralSecurityException {
            final String algorithm = publicKey.getAlgorithm();
            SignatureWrapper signatureWrapper;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                signatureWrapper = new SignatureWrapper(this.signatureAlgorithm.getAlgorithmName(), protocolVersion);
            }
            else {
                signatureWrapper = getSignatureInstance(protocolVersion, algorithm);
            }
            signatureWrapper.initVerify(publicKey);
            feedSignature(signatureWrapper, protocolVersion, handshakeHashes, algorithm, secretKey);
            return signatureWrapper.verify(this.signature);
        }
        
        /**
         * Below TLS 1.2, maps one of three key algorithm names from the string table to a
         * signature name. Any other key algorithm throws a SignatureException naming that
         * algorithm.
         */
        private static SignatureWrapper getSignatureInstance(final ProtocolVersion protocolVersion, final String algorithm) throws GeneralSecurityException {
            final String name;
            if (algorithm.equals(CertificateVerify.strings[9])) {
                name = CertificateVerify.strings[7];
            }
            else if (algorithm.equals(CertificateVerify.strings[5])) {
                name = CertificateVerify.strings[10];
            }
            else if (algorithm.equals(CertificateVerify.strings[6])) {
                name = CertificateVerify.strings[8];
            }
            else {
                throw new SignatureException(CertificateVerify.strings[11] + algorithm);
            }
            return new SignatureWrapper(name, protocolVersion);
        }
        
        /**
         * Supplies the data to sign or verify. Keys whose algorithm matches strings[1] get both
         * MD5 and SHA below TLS 1.2; all other keys get SHA alone; TLS 1.2 and later use the
         * combined handshake hash in both cases.
         */
        private static void feedSignature(final SignatureWrapper signatureWrapper, final ProtocolVersion protocolVersion, final HandshakeHashes handshakeHashes, final String algorithm, final SecretKey secretKey) throws SignatureException {
            if (algorithm.equals(CertificateVerify.strings[1])) {
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    signatureWrapper.update(handshakeHashes.getCombinedHash());
                }
                else {
                    final MessageDigest md5 = handshakeHashes.getMD5();
                    final MessageDigest sha = handshakeHashes.getSHA();
                    // Below TLS 1.0, both digests first absorb the master key and pads through
                    // updateDigestWithKey before being handed over.
                    if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                        updateDigestWithKey(md5, HandshakeMessage.MD5_PAD1, HandshakeMessage.MD5_PAD2, secretKey);
                        updateDigestWithKey(sha, HandshakeMessage.SHA_PAD1, HandshakeMessage.SHA_PAD2, secretKey);
                    }
                    // Passes the two digest objects themselves, so the wrapper, not this method,
                    // finishes them.
                    signatureWrapper.update(md5, sha);
                }
            }
            else if (protocolVersion.value < ProtocolVersion.TLS12.value) {
                final MessageDigest sha = handshakeHashes.getSHA();
                if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                    updateDigestWithKey(sha, HandshakeMessage.SHA_PAD1, HandshakeMessage.SHA_PAD2, secretKey);
                }
                // sha.digest() finishes and resets that digest object, and the resulting bytes are
                // fed to the wrapper.
                signatureWrapper.update(sha.digest());
            }
            else {
                signatureWrapper.update(handshakeHashes.getCombinedHash());
            }
        }
        
        // SSLv3-style keyed digest: inner hash of key and first pad, then key, second pad and inner hash
        static void updateDigestWithKey(final MessageDigest messageDigest, final byte[] pad1, final byte[] pad2, final SecretKey secretKey) {
            // The same master key bytes go into both the inner and the outer round.
            final byte[] encoded = secretKey.getEncoded();
            messageDigest.update(encoded);
            messageDigest.update(pad1);
            // Finishing the inner hash also resets the MessageDigest, so the same object can start
            // the outer round at once.
            final byte[] digest = messageDigest.digest();
            messageDigest.update(encoded);
            messageDigest.update(pad2);
            // Leaves the outer round open: the caller must finish it, either directly or by
            // handing the digest to a SignatureWrapper.
            messageDigest.update(digest);
        }
        
        @Override
        int getType() {
            return CERTIFICATE_VERIFY;
        }
        
        @Override
        int getBodyLength() {
            // 2 bytes for the signature's length prefix, plus the encoded hash and signature pair
            // for TLS 1.2 and later, plus the signature itself.
            int n = 2;
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                n += SignatureAndHashAlgorithm.encodedLength();
            }
            return n + this.signature.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // The pair is written only for TLS 1.2 and later, matching both getBodyLength and what
            // the parsing constructor reads.
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeUint8(this.signatureAlgorithm.getHash());
                handshakeOutput.writeUint8(this.signatureAlgorithm.getSignature());
            }
            handshakeOutput.writeVector16(this.signature);
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(CertificateVerify.strings[4]);
            // Detailed output is limited to the signature algorithm name and appears only for TLS
            // 1.2 and later.
            if (HandshakeMessage.debug == null || !Debug.isOn(CertificateVerify.strings[2])) {
                return;
            }
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                out.println(CertificateVerify.strings[3] + this.signatureAlgorithm.getAlgorithmName());
            }
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 119, 55, 89, 88, 2 };
            strings = new String[12];

            CertificateVerify.strings[0] = unmask("", key);
            CertificateVerify.strings[1] = unmask("", key);
            CertificateVerify.strings[2] = unmask("", key);
            CertificateVerify.strings[3] = unmask("", key);
            CertificateVerify.strings[4] = unmask("", key);
            CertificateVerify.strings[5] = unmask("", key);
            CertificateVerify.strings[6] = unmask("", key);
            CertificateVerify.strings[7] = unmask("", key);
            CertificateVerify.strings[8] = unmask("", key);
            CertificateVerify.strings[9] = unmask("", key);
            CertificateVerify.strings[10] = unmask("", key);
            CertificateVerify.strings[11] = unmask("", key);
        }
    }
    
    /**
     * Marks the end of the server's hello messages; its body is always empty.
     */
    static final class ServerHelloDone extends HandshakeMessage
    {
        private static final String label;
        
        @Override
        int getType() {
            return SERVER_HELLO_DONE;
        }
        
        ServerHelloDone() {
        }
        
        /**
         * Reads nothing, since the body has no bytes.
         */
        ServerHelloDone(final ByteInput byteInput) {
        }
        
        @Override
        int getBodyLength() {
            // A zero-length body means writeTo emits only the four-byte header.
            return 0;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(ServerHelloDone.label);
        }
        
        static {
            label = unmask("", new int[] { 28, 127, 41, 98, 51 });
        }
    }
    
    /**
     * Lists the certificate types, signature algorithms (TLS 1.2 and later) and distinguished
     * names a server asks the client to match. It is built from local certificates when sending
     * and parsed from bytes when receiving.
     */
    static final class CertificateRequest extends HandshakeMessage
    {
        /**
         * Certificate type codes sent as single bytes in the certificate type list; print maps
         * each code to a label and shows unknown codes as numbers.
         */
        static final int CERT_TYPE_RSA_SIGN = 1;
        static final int CERT_TYPE_DSS_SIGN = 2;
        static final int CERT_TYPE_RSA_FIXED_DH = 3;
        static final int CERT_TYPE_DSS_FIXED_DH = 4;
        static final int CERT_TYPE_RSA_EPHEMERAL_DH = 5;
        static final int CERT_TYPE_DSS_EPHEMERAL_DH = 6;
        static final int CERT_TYPE_ECDSA_SIGN = 64;
        static final int CERT_TYPE_RSA_FIXED_ECDH = 65;
        static final int CERT_TYPE_ECDSA_FIXED_ECDH = 66;
        /**
         * Preset certificate type lists; the sending constructor picks one of them according to
         * ClientAuthMode and the FIPS setting.
         */
        private static final byte[] DEFAULT_CERT_TYPES;
        private static final byte[] ECC_CERT_TYPES_DEFAULT;
        private static final byte[] ECDSA_CERT_TYPES;
        private static final byte[] NO_CERT_TYPES;
        byte[] certificateTypes;
        DistinguishedName[] distinguishedNames;
        ProtocolVersion protocolVersion;
        private Collection<SignatureAndHashAlgorithm> signatureAlgorithms;
        /**
         * Encoded byte count of the signature algorithm list, excluding its own 2-byte prefix; it
         * is 0 below TLS 1.2.
         */
        private int signatureAlgorithmsLength;
        
        /**
         * Sending side: one distinguished name is taken from each given certificate's subject, in
         * array order, and an empty array gives an empty name list.
         */
        CertificateRequest(final X509Certificate[] certs, final CipherSuite.KeyExchange keyExchange, final Collection<SignatureAndHashAlgorithm> signatureAlgorithms, final ProtocolVersion protocolVersion) throws IOException {
            this.protocolVersion = protocolVersion;
            this.distinguishedNames = new DistinguishedName[certs.length];
            for (int n = 0; n < certs.length; ++n) {
                final X500Principal subjectX500Principal = certs[n].getSubjectX500Principal();
                this.distinguishedNames[n] = new DistinguishedName(subjectX500Principal);
            }
            // ClientAuthMode 1 or 2 restricts the request to the ECDSA-only list; otherwise the
            // FIPS setting chooses between the other two lists.
            if (ClientAuthMode.mode == 1 || ClientAuthMode.mode == 2) {
                this.certificateTypes = CertificateRequest.ECDSA_CERT_TYPES;
            }
            else {
                this.certificateTypes = (CryptoFactory.isFipsEnabled() ? CertificateRequest.ECC_CERT_TYPES_DEFAULT : CertificateRequest.DEFAULT_CERT_TYPES);
            }
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // For TLS 1.2 and later the signature algorithm list is mandatory, so a null or
                // empty collection throws SSLProtocolException before anything is encoded.
                if (signatureAlgorithms == null || signatureAlgorithms.isEmpty()) {
                    throw new SSLProtocolException(CertificateRequest.strings[22]);
                }
                // Copying into a new list keeps later changes to the caller's collection out of
                // this message.
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>(signatureAlgorithms);
                // The list length is the per-pair encoded size multiplied by the number of pairs,
                // as required by the 16-bit length written in writeBody.
                this.signatureAlgorithmsLength = SignatureAndHashAlgorithm.encodedLength() * this.signatureAlgorithms.size();
            }
            else {
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.signatureAlgorithmsLength = 0;
            }
        }
        
        /**
         * Parses, in order, the certificate types, the signature algorithms for TLS 1.2 and later,
         * and the distinguished names, checking that each declared length is fully consumed.
         */
        CertificateRequest(final ByteInput byteInput, final ProtocolVersion protocolVersion) throws IOException {
            this.protocolVersion = protocolVersion;
            this.certificateTypes = byteInput.readVector8();
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithmsLength = byteInput.readUint16();
                // A list length below 2 cannot hold even one pair and is rejected.
                if (this.signatureAlgorithmsLength < 2) {
                    throw new SSLProtocolException(CertificateRequest.strings[1]);
                }
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                int remaining = this.signatureAlgorithmsLength;
                int sequence = 0;
                // Reads two bytes per pair. For example, a length of 6 yields three pairs and
                // leaves 0; a length of 5 yields two pairs and leaves 1, which the check after the
                // loop rejects.
                while (remaining > 1) {
                    final int hash = byteInput.readUint8();
                    final int sig = byteInput.readUint8();
                    // The pre-increment numbers the pairs 1, 2, 3 in the order they arrive.
                    this.signatureAlgorithms.add(SignatureAndHashAlgorithm.of(hash, sig, ++sequence));
                    remaining -= 2;
                }
                if (remaining != 0) {
                    throw new SSLProtocolException(CertificateRequest.strings[0]);
                }
            }
            else {
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.signatureAlgorithmsLength = 0;
            }
            // Names are consumed while at least 3 bytes remain, enough for a 2-byte length and one
            // byte of data. A leftover of 1 or 2, or a name that runs past the declared total and
            // drives it negative, triggers the exception below.
            int namesLength = byteInput.readUint16();
            final ArrayList<DistinguishedName> list = new ArrayList<DistinguishedName>();
            while (namesLength >= 3) {
                final DistinguishedName distinguishedName = new DistinguishedName(byteInput);
                list.add(distinguishedName);
                namesLength -= distinguishedName.getLength();
            }
            if (namesLength != 0) {
                throw new SSLProtocolException(CertificateRequest.strings[2]);
            }
            // A declared name length of 0 produces an empty array rather than an error.
            this.distinguishedNames = list.toArray(new DistinguishedName[list.size()]);
        }
        
        /**
         * Decodes each stored name; a malformed encoding surfaces as SSLProtocolException from
         * DistinguishedName.getPrincipal.
         */
        X500Principal[] getPrincipals() throws IOException {
            final X500Principal[] array = new X500Principal[this.distinguishedNames.length];
            for (int i = 0; i < this.distinguishedNames.length; ++i) {
                array[i] = this.distinguishedNames[i].getPrincipal();
            }
            return array;
        }
        
        Collection<SignatureAndHashAlgorithm> getSignatureAlgorithms() {
            return this.signatureAlgorithms;
        }
        
        @Override
        int getType() {
            return CERTIFICATE_REQUEST;
        }
        
        @Override
        int getBodyLength() {
            // 1 byte for the certificate type list's length, the types themselves, and 2 bytes for
            // the name list's length, then the list's 2-byte length and contents for TLS 1.2 and
            // later, then every name including its own 2-byte prefix.
            int n = 1 + this.certificateTypes.length + 2;
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                n += this.signatureAlgorithmsLength + 2;
            }
            for (int i = 0; i < this.distinguishedNames.length; ++i) {
                n += this.distinguishedNames[i].getLength();
            }
            return n;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // The write order must mirror the parsing constructor: types, then the optional
            // signature algorithms, then names.
            handshakeOutput.writeVector8(this.certificateTypes);
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeUint16(this.signatureAlgorithmsLength);
                for (final SignatureAndHashAlgorithm signatureAndHashAlgorithm : this.signatureAlgorithms) {
                    handshakeOutput.writeUint8(signatureAndHashAlgorithm.getHash());
                    handshakeOutput.writeUint8(signatureAndHashAlgorithm.getSignature());
                }
            }
            // The name list length is recomputed from the names, so it always matches the sum that
            // getBodyLength counted.
            int n = 0;
            for (int i = 0; i < this.distinguishedNames.length; ++i) {
                n += this.distinguishedNames[i].getLength();
            }
            handshakeOutput.writeUint16(n);
            for (int j = 0; j < this.distinguishedNames.length; ++j) {
                this.distinguishedNames[j].write(handshakeOutput);
            }
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            // The heading is always printed; the certificate types, algorithm names and names
            // follow only with debug and the option on.
            out.println(CertificateRequest.strings[19]);
            if (HandshakeMessage.debug == null || !Debug.isOn(CertificateRequest.strings[15])) {
                return;
            }
            out.print(CertificateRequest.strings[5]);
            // Prints one label per certificate type byte, with a separator between entries but
            // none after the last one.
            for (int i = 0; i < this.certificateTypes.length; ++i) {
                switch (this.certificateTypes[i]) {
                    case CERT_TYPE_RSA_SIGN: {
                        out.print(CertificateRequest.strings[12]);
                        break;
                    }
                    case CERT_TYPE_DSS_SIGN: {
                        out.print(CertificateRequest.strings[6]);
                        break;
                    }
                    case CERT_TYPE_RSA_FIXED_DH: {
                        out.print(CertificateRequest.strings[13]);
                        break;
                    }
                    case CERT_TYPE_DSS_FIXED_DH: {
                        out.print(CertificateRequest.strings[18]);
                        break;
                    }
                    case CERT_TYPE_RSA_EPHEMERAL_DH: {
                        out.print(CertificateRequest.strings[16]);
                        break;
                    }
                    case CERT_TYPE_DSS_EPHEMERAL_DH: {
                        out.print(CertificateRequest.strings[21]);
                        out.print(CertificateRequest.strings[3]);
                        break;
                    }
                    case CERT_TYPE_ECDSA_SIGN: {
                        out.print(CertificateRequest.strings[3]);
                        break;
                    }
                    case CERT_TYPE_RSA_FIXED_ECDH: {
                        out.print(CertificateRequest.strings[7]);
                        break;
                    }
                    case CERT_TYPE_ECDSA_FIXED_ECDH: {
                        out.print(CertificateRequest.strings[4]);
                        break;
                    }
                    default: {
                        out.print(CertificateRequest.strings[8] + this.certificateTypes[i]);
                        out.print(CertificateRequest.strings[10] + (this.certificateTypes[i] & 0xFF));
                        break;
                    }
                }
                if (i != this.certificateTypes.length - 1) {
                    out.print(CertificateRequest.strings[20]);
                }
            }
            out.println();
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // Joins the algorithm names, putting the separator before every name except the
                // first.
                final StringBuffer sb = new StringBuffer();
                int n = 0;
                for (final SignatureAndHashAlgorithm signatureAndHashAlgorithm : this.signatureAlgorithms) {
                    if (n != 0) {
                        sb.append(CertificateRequest.strings[9] + signatureAndHashAlgorithm.getAlgorithmName());
                    }
                    else {
                        sb.append(signatureAndHashAlgorithm.getAlgorithmName());
                        n = 1;
                    }
                }
                out.println(CertificateRequest.strings[14] + sb);
            }
            out.println(CertificateRequest.strings[11]);
            // An empty name list prints a single line from the string table instead of any names.
            if (this.distinguishedNames.length == 0) {
                out.println(CertificateRequest.strings[17]);
                return;
            }
            for (int j = 0; j < this.distinguishedNames.length; ++j) {
                this.distinguishedNames[j].print(out);
            }
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 14, 119, 73, 93, 105 };
            strings = new String[23];

            CertificateRequest.strings[0] = unmask("", key);
            CertificateRequest.strings[1] = unmask("", key);
            CertificateRequest.strings[2] = unmask("", key);
            CertificateRequest.strings[3] = unmask("", key);
            CertificateRequest.strings[4] = unmask("", key);
            CertificateRequest.strings[5] = unmask("", key);
            CertificateRequest.strings[6] = unmask("", key);
            CertificateRequest.strings[7] = unmask("", key);
            CertificateRequest.strings[8] = unmask("", key);
            CertificateRequest.strings[9] = unmask("", key);
            CertificateRequest.strings[10] = unmask("", key);
            CertificateRequest.strings[11] = unmask("", key);
            CertificateRequest.strings[12] = unmask("", key);
            CertificateRequest.strings[13] = unmask("", key);
            CertificateRequest.strings[14] = unmask("", key);
            CertificateRequest.strings[15] = unmask("", key);
            CertificateRequest.strings[16] = unmask("", key);
            CertificateRequest.strings[17] = unmask("", key);
            CertificateRequest.strings[18] = unmask("", key);
            CertificateRequest.strings[19] = unmask("", key);
            CertificateRequest.strings[20] = unmask("", key);
            CertificateRequest.strings[21] = unmask("", key);
            CertificateRequest.strings[22] = unmask("", key);

            DEFAULT_CERT_TYPES = new byte[] { CERT_TYPE_RSA_SIGN, CERT_TYPE_DSS_SIGN };
            ECC_CERT_TYPES_DEFAULT = new byte[] {};
            ECDSA_CERT_TYPES = new byte[] { CERT_TYPE_ECDSA_SIGN };
            NO_CERT_TYPES = new byte[] {};
        }
    }
    
    /**
     * Holds one distinguished name as its DER bytes, taken either from a principal or from the
     * wire.
     */
    static final class DistinguishedName
    {
        byte[] encoded;
        
        DistinguishedName(final ByteInput byteInput) throws IOException {
            this.encoded = byteInput.readVector16();
        }
        
        DistinguishedName(final X500Principal x500Principal) {
            this.encoded = x500Principal.getEncoded();
        }
        
        /**
         * Decodes on each call; an IllegalArgumentException from X500Principal is rethrown as
         * SSLProtocolException, keeping the original as the cause.
         */
        X500Principal getPrincipal() throws IOException {
            try {
                return new X500Principal(this.encoded);
            }
            catch (IllegalArgumentException ex) {
                throw (SSLProtocolException)new SSLProtocolException(ex.getMessage()).initCause(ex);
            }
        }
        
        /**
         * Counts the 2-byte length prefix that write adds, so callers sum these values directly
         * into message lengths.
         */
        int getLength() {
            return 2 + this.encoded.length;
        }
        
        /**
         * Writes the encoding with a 16-bit length prefix, matching the read in the parsing
         * constructor.
         */
        void write(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeVector16(this.encoded);
        }
        
        void print(final PrintStream out) throws IOException {
            final X500Principal x500Principal = new X500Principal(this.encoded);
            out.println("" + x500Principal.toString() + "");
        }
    }
    
    /**
     * Server key exchange for elliptic curve Diffie-Hellman: it carries a named curve and the
     * server's public point, optionally signed over both randoms. When sending it signs, and when
     * receiving the constructor verifies and throws on failure, so a parsed instance always passed
     * verification when a signing key was supplied.
     */
    static final class ECDHServerKeyExchange extends ServerKeyExchange
    {
        /**
         * Curve type codes; both constructors and writeBody only ever handle CURVE_NAMED_CURVE,
         * and the parser rejects the other two values.
         */
        private static final int CURVE_EXPLICIT_PRIME = 1;
        private static final int CURVE_EXPLICIT_CHAR2 = 2;
        private static final int CURVE_NAMED_CURVE = 3;
        private int curveId;
        /**
         * The encoded public point; its length goes out as one byte, both in writeBody and in the
         * signed data.
         */
        private byte[] pointBytes;
        /**
         * Stays null for anonymous exchanges, which makes getBodyLength, writeBody and print leave
         * out the signature section.
         */
        private byte[] signatureBytes;
        private ECPublicKey publicKey;
        ProtocolVersion protocolVersion;
        private SignatureAndHashAlgorithm signatureAlgorithm;
        
        /**
         * Sending side: encodes the agreement's public point and looks up the curve's index from
         * its parameters. Then, unless the private key is null, it signs the randoms and the
         * parameters exactly as writeBody will emit them.
         */
        ECDHServerKeyExchange(final ECDHKeyAgreement ecdh, final PrivateKey privateKey, final byte[] clientRandom, final byte[] serverRandom, final SecureRandom secureRandom, final SignatureAndHashAlgorithm signatureAlgorithm, final ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.publicKey = ecdh.getPublicKey();
            final ECParameterSpec params = this.publicKey.getParams();
            final ECPoint point = this.publicKey.getW();
            this.pointBytes = CryptoFactory.encodePoint(point, params.getCurve());
            this.curveId = EllipticCurves.getCurveIndex(params);
            if (privateKey == null) {
                // unsigned (anonymous) key exchange
                return;
            }
            SignatureWrapper signatureWrapper;
            // For TLS 1.2 and later the caller's chosen pair names the signature and is stored for
            // writing; older versions derive the signature from the private key's algorithm.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = signatureAlgorithm;
                signatureWrapper = new SignatureWrapper(this.signatureAlgorithm.getAlgorithmName(), protocolVersion);
            }
            else {
                signatureWrapper = getSignatureInstance(privateKey.getAlgorithm(), protocolVersion);
            }
            // Unlike the other signing constructors here, initSign receives no SecureRandom.
            signatureWrapper.initSign(privateKey);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            this.signatureBytes = signatureWrapper.sign();
        }
        
        /**
         * Receiving side: reads the curve type, the curve identifier and the point, and rebuilds a
         * public key. Then, if a signing key is given, it reads and checks the signature, throwing
         * SSLKeyException when it does not verify.
         */
        ECDHServerKeyExchange(final ByteInput byteInput, final PublicKey signingKey, final byte[] clientRandom, final byte[] serverRandom, final Collection<SignatureAndHashAlgorithm> collection, final ProtocolVersion protocolVersion) throws IOException, GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            final int curveType = byteInput.readUint8();
            if (curveType != CURVE_NAMED_CURVE) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[13] + curveType);
            }
            // The identifier must pass three checks in turn: supported, mapped to an object
            // identifier, and resolvable to curve parameters. Each failure throws its own
            // SSLHandshakeException naming the value.
            this.curveId = byteInput.readUint16();
            if (!EllipticCurves.isSupported(this.curveId)) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[12] + this.curveId);
            }
            final String curveOid = EllipticCurves.getCurveOid(this.curveId);
            if (curveOid == null) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[16] + this.curveId);
            }
            final ECParameterSpec parameters = CryptoFactory.getECParameterSpec(curveOid);
            if (parameters == null) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[15] + curveOid);
            }
            this.pointBytes = byteInput.readVector8();
            final ECPoint point = CryptoFactory.decodePoint(this.pointBytes, parameters.getCurve());
            final KeyFactory keyFactory = CryptoFactory.getKeyFactory(ECDHServerKeyExchange.strings[11]);
            // The decoded point and curve parameters form the public key that getPublicKey
            // returns.
            this.publicKey = (ECPublicKey)keyFactory.generatePublic(new ECPublicKeySpec(point, parameters));
            // A null signing key means the exchange is unsigned: nothing after the point is read.
            if (signingKey == null) {
                // unsigned (anonymous) key exchange
                return;
            }
            // For TLS 1.2 and later the pair precedes the signature and must be one of the
            // accepted algorithms.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                final int hash = byteInput.readUint8();
                final int signature = byteInput.readUint8();
                this.signatureAlgorithm = SignatureAndHashAlgorithm.of(hash, signature, 0);
                if (!collection.contains(this.signatureAlgorithm)) {
                    throw new SSLHandshakeException(ECDHServerKeyExchange.strings[14]);
                }
            }
            this.signatureBytes = byteInput.readVector16();
            SignatureWrapper signatureWrapper;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                signatureWrapper = new SignatureWrapper(this.signatureAlgorithm.getAlgorithmName(), protocolVersion);
            }
            else {
                signatureWrapper = getSignatureInstance(signingKey.getAlgorithm(), protocolVersion);
            }
            // Verification runs over the same byte sequence that the sender signed, built by
            // updateSignature from the fields just parsed.
            signatureWrapper.initVerify(signingKey);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            if (!signatureWrapper.verify(this.signatureBytes)) {
                throw new SSLKeyException(ECDHServerKeyExchange.strings[10]);
            }
        }
        
        ECPublicKey getPublicKey() {
            return this.publicKey;
        }
        
        /**
         * Maps one of two key algorithm names from the string table to a signature name; any other
         * name throws NoSuchAlgorithmException.
         */
        private static SignatureWrapper getSignatureInstance(final String algorithm, final ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
            if (algorithm.equals(ECDHServerKeyExchange.strings[1])) {
                return new SignatureWrapper(ECDHServerKeyExchange.strings[0], protocolVersion);
            }
            if (algorithm.equals(ECDHServerKeyExchange.strings[3])) {
                return new SignatureWrapper(ECDHServerKeyExchange.strings[2], protocolVersion);
            }
            throw new NoSuchAlgorithmException(ECDHServerKeyExchange.strings[4]);
        }
        
        /**
         * Signs both randoms followed by the parameter bytes exactly as writeBody lays them out:
         * the curve type, the two-byte curve identifier, a one-byte point length and the point.
         */
        private void updateSignature(final SignatureWrapper signatureWrapper, final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            signatureWrapper.update(clientRandom);
            signatureWrapper.update(serverRandom);
            signatureWrapper.update((byte)CURVE_NAMED_CURVE);
            // High byte first: a curve identifier of 23 contributes 0x00 and then 0x17.
            signatureWrapper.update((byte)(this.curveId >> 8));
            signatureWrapper.update((byte)this.curveId);
            signatureWrapper.update((byte)this.pointBytes.length);
            signatureWrapper.update(this.pointBytes);
        }
        
        @Override
        int getBodyLength() {
            // The signature section is 2 bytes of length plus the signature, plus the encoded pair
            // for TLS 1.2 and later, and is counted only when a signature exists.
            int n = 0;
            if (this.signatureBytes != null) {
                n = 2 + this.signatureBytes.length;
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    n += SignatureAndHashAlgorithm.encodedLength();
                }
            }
            // 4 bytes hold the curve type, the two-byte curve identifier and the point's one-byte
            // length. For example, an unsigned message with a 65-byte point is 69 bytes long.
            return 4 + this.pointBytes.length + n;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeUint8(CURVE_NAMED_CURVE);
            handshakeOutput.writeUint16(this.curveId);
            handshakeOutput.writeVector8(this.pointBytes);
            // Anonymous messages end after the point, in step with getBodyLength and with the
            // parser's early return.
            if (this.signatureBytes == null) {
                return;
            }
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeUint8(this.signatureAlgorithm.getHash());
                handshakeOutput.writeUint8(this.signatureAlgorithm.getSignature());
            }
            handshakeOutput.writeVector16(this.signatureBytes);
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(ECDHServerKeyExchange.strings[8]);
            if (HandshakeMessage.debug == null || !Debug.isOn(ECDHServerKeyExchange.strings[7])) {
                return;
            }
            // Prints a line from the string table when unsigned, the signature algorithm for
            // signed TLS 1.2 messages, and then the public key.
            if (this.signatureBytes == null) {
                out.println(ECDHServerKeyExchange.strings[6]);
            }
            else if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                out.println(ECDHServerKeyExchange.strings[9] + this.signatureAlgorithm.getAlgorithmName());
            }
            out.println(ECDHServerKeyExchange.strings[5] + this.publicKey);
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 39, 98, 15, 33, 114 };
            strings = new String[17];

            ECDHServerKeyExchange.strings[0] = unmask("", key);
            ECDHServerKeyExchange.strings[1] = unmask("", key);
            ECDHServerKeyExchange.strings[2] = unmask("", key);
            ECDHServerKeyExchange.strings[3] = unmask("", key);
            ECDHServerKeyExchange.strings[4] = unmask("", key);
            ECDHServerKeyExchange.strings[5] = unmask("", key);
            ECDHServerKeyExchange.strings[6] = unmask("", key);
            ECDHServerKeyExchange.strings[7] = unmask("", key);
            ECDHServerKeyExchange.strings[8] = unmask("", key);
            ECDHServerKeyExchange.strings[9] = unmask("", key);
            ECDHServerKeyExchange.strings[10] = unmask("", key);
            ECDHServerKeyExchange.strings[11] = unmask("", key);
            ECDHServerKeyExchange.strings[12] = unmask("", key);
            ECDHServerKeyExchange.strings[13] = unmask("", key);
            ECDHServerKeyExchange.strings[14] = unmask("", key);
            ECDHServerKeyExchange.strings[15] = unmask("", key);
            ECDHServerKeyExchange.strings[16] = unmask("", key);
        }
    }
    
    /**
     * Server key exchange for finite-field Diffie-Hellman: it carries the prime, the generator and
     * the server's public value, with or without a signature. Four constructors cover sending
     * unsigned, sending signed, receiving unsigned and receiving signed.
     */
    static final class DHServerKeyExchange extends ServerKeyExchange
    {
        /**
         * Big-endian magnitudes without sign bytes, each written as a vector with a 16-bit length
         * prefix.
         */
        private byte[] modulus;
        private byte[] base;
        private byte[] serverPublicKey;
        /**
         * Null in the unsigned forms, which makes the length, writing and printing leave out the
         * signature section.
         */
        private byte[] signature;
        private boolean flag;
        ProtocolVersion protocolVersion;
        private SignatureAndHashAlgorithm signatureAlgorithm;
        
        /**
         * Sending side, unsigned: takes the agreement's parameters and leaves both the signature
         * and the pair null.
         */
        DHServerKeyExchange(final DHKeyAgreement dh, final ProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
            this.signatureAlgorithm = null;
            this.setValues(dh);
            this.signature = null;
        }
        
        /**
         * Sending side, signed: the pair comes from the caller for TLS 1.2 and later; older
         * versions choose between two signature names by comparing the private key's algorithm
         * without regard to case.
         */
        DHServerKeyExchange(final DHKeyAgreement dh, final PrivateKey privateKey, final byte[] clientRandom, final byte[] serverRandom, final SecureRandom secureRandom, final SignatureAndHashAlgorithm signatureAlgorithm, final ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.setValues(dh);
            SignatureWrapper signatureWrapper;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = signatureAlgorithm;
                signatureWrapper = new SignatureWrapper(signatureAlgorithm.getAlgorithmName(), protocolVersion);
            }
            else {
                this.signatureAlgorithm = null;
                if (privateKey.getAlgorithm().equalsIgnoreCase(DHServerKeyExchange.strings[16])) {
                    signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[17]);
                }
                else {
                    signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[15]);
                }
            }
            // Signing runs over the same fields that setValues just stored, so the signature
            // covers what writeBody sends.
            signatureWrapper.initSign(privateKey, secureRandom);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * Receiving side, unsigned: reads the three vectors and validates them; the flag argument
         * is only stored.
         */
        DHServerKeyExchange(final ByteInput byteInput, final ProtocolVersion protocolVersion, final boolean flag) throws IOException, GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.signatureAlgorithm = null;
            this.modulus = byteInput.readVector16();
            this.base = byteInput.readVector16();
            this.serverPublicKey = byteInput.readVector16();
            // The received values are interpreted as positive numbers and passed to
            // KeyUtil.validate before the object is finished.
            KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.serverPublicKey), new BigInteger(1, this.modulus), new BigInteger(1, this.base)));
            this.signature = null;
            this.flag = flag;
        }
        
        /**
         * Receiving side, signed: reads and validates the values, reads the pair for TLS 1.2 and
         * later and checks it against the accepted set, then verifies the signature, throwing
         * SSLKeyException on a mismatch.
         */
        DHServerKeyExchange(final ByteInput byteInput, final PublicKey publicKey, final byte[] clientRandom, final byte[] serverRandom, final int length, final Collection<SignatureAndHashAlgorithm> collection, final ProtocolVersion protocolVersion, final boolean flag) throws IOException, GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.modulus = byteInput.readVector16();
            this.base = byteInput.readVector16();
            this.serverPublicKey = byteInput.readVector16();
            KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.serverPublicKey), new BigInteger(1, this.modulus), new BigInteger(1, this.base)));
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                final int hash = byteInput.readUint8();
                final int sig = byteInput.readUint8();
                this.signatureAlgorithm = SignatureAndHashAlgorithm.of(hash, sig, 0);
                if (!collection.contains(this.signatureAlgorithm)) {
                    throw new SSLHandshakeException(DHServerKeyExchange.strings[3]);
                }
            }
            else {
                this.signatureAlgorithm = null;
            }
            // The signature is held only in a local variable, so this instance's signature field
            // stays null and getBodyLength and writeBody leave out the signature section.
            final byte[] signatureBytes = byteInput.readVector16();
            final String algorithm = publicKey.getAlgorithm();
            SignatureWrapper signatureWrapper;
            // For TLS 1.2 and later the parsed pair names the signature; older versions map one of
            // two public key algorithm names, and any other name throws SSLKeyException.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                signatureWrapper = new SignatureWrapper(this.signatureAlgorithm.getAlgorithmName(), protocolVersion);
            }
            else if (algorithm.equals(DHServerKeyExchange.strings[4])) {
                signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[6]);
            }
            else if (algorithm.equals(DHServerKeyExchange.strings[5])) {
                signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[1]);
            }
            else {
                throw new SSLKeyException(DHServerKeyExchange.strings[2]);
            }
            signatureWrapper.initVerify(publicKey);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            if (!signatureWrapper.verify(signatureBytes)) {
                throw new SSLKeyException(DHServerKeyExchange.strings[0]);
            }
        }
        
        /**
         * Each getter rebuilds a positive BigInteger from the stored magnitude, so callers never
         * see the sign issue that unsignedBytes removed.
         */
        BigInteger getModulus() {
            return new BigInteger(1, this.modulus);
        }
        
        BigInteger getBase() {
            return new BigInteger(1, this.base);
        }
        
        BigInteger getServerPublicKey() {
            return new BigInteger(1, this.serverPublicKey);
        }
        
        /**
         * Signs both randoms and then each of the prime, the generator and the public value with a
         * two-byte big-endian length, the same layout writeVector16 produces.
         */
        private void updateSignature(final SignatureWrapper signatureWrapper, final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            signatureWrapper.update(clientRandom);
            signatureWrapper.update(serverRandom);
            final int modulusLength = this.modulus.length;
            // For example, a 256-byte modulus contributes 0x01 and then 0x00 before its bytes.
            signatureWrapper.update((byte)(modulusLength >> 8));
            signatureWrapper.update((byte)(modulusLength & 0xFF));
            signatureWrapper.update(this.modulus);
            final int baseLength = this.base.length;
            signatureWrapper.update((byte)(baseLength >> 8));
            signatureWrapper.update((byte)(baseLength & 0xFF));
            signatureWrapper.update(this.base);
            final int keyLength = this.serverPublicKey.length;
            signatureWrapper.update((byte)(keyLength >> 8));
            signatureWrapper.update((byte)(keyLength & 0xFF));
            signatureWrapper.update(this.serverPublicKey);
        }
        
        /**
         * Stores minimal magnitudes: a 2048-bit prime with its top bit set comes out of
         * toByteArray as 257 bytes and is trimmed to 256.
         */
        private void setValues(final DHKeyAgreement dh) {
            this.modulus = unsignedBytes(dh.getModulus());
            this.base = unsignedBytes(dh.getBase());
            this.serverPublicKey = unsignedBytes(dh.getPublicKey());
        }
        
        @Override
        int getBodyLength() {
            // 6 bytes cover the three 16-bit length prefixes; a present signature adds 2 bytes of
            // length, its bytes, and the encoded pair for TLS 1.2 and later.
            int n = 6 + this.modulus.length + this.base.length + this.serverPublicKey.length;
            if (this.signature != null) {
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    n += SignatureAndHashAlgorithm.encodedLength();
                }
                n += this.signature.length;
                n += 2;
            }
            return n;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeVector16(this.modulus);
            handshakeOutput.writeVector16(this.base);
            handshakeOutput.writeVector16(this.serverPublicKey);
            // Unsigned messages stop after the three parameter vectors, matching getBodyLength.
            if (this.signature == null) {
                return;
            }
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeUint8(this.signatureAlgorithm.getHash());
                handshakeOutput.writeUint8(this.signatureAlgorithm.getSignature());
            }
            handshakeOutput.writeVector16(this.signature);
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(DHServerKeyExchange.strings[9]);
            // Detailed output shows the three parameters, then either a line for the unsigned case
            // or the signature details.
            if (HandshakeMessage.debug == null || !Debug.isOn(DHServerKeyExchange.strings[8])) {
                return;
            }
            Debug.println(out, DHServerKeyExchange.strings[14], this.modulus);
            Debug.println(out, DHServerKeyExchange.strings[12], this.base);
            Debug.println(out, DHServerKeyExchange.strings[13], this.serverPublicKey);
            if (this.signature == null) {
                out.println(DHServerKeyExchange.strings[7]);
                return;
            }
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                out.println(DHServerKeyExchange.strings[10] + this.signatureAlgorithm.getAlgorithmName());
            }
            out.println(DHServerKeyExchange.strings[11]);
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 108, 48, 33, 52, 22 };
            strings = new String[18];

            DHServerKeyExchange.strings[0] = unmask("", key);
            DHServerKeyExchange.strings[1] = unmask("", key);
            DHServerKeyExchange.strings[2] = unmask("", key);
            DHServerKeyExchange.strings[3] = unmask("", key);
            DHServerKeyExchange.strings[4] = unmask("", key);
            DHServerKeyExchange.strings[5] = unmask("", key);
            DHServerKeyExchange.strings[6] = unmask("", key);
            DHServerKeyExchange.strings[7] = unmask("", key);
            DHServerKeyExchange.strings[8] = unmask("", key);
            DHServerKeyExchange.strings[9] = unmask("", key);
            DHServerKeyExchange.strings[10] = unmask("", key);
            DHServerKeyExchange.strings[11] = unmask("", key);
            DHServerKeyExchange.strings[12] = unmask("", key);
            DHServerKeyExchange.strings[13] = unmask("", key);
            DHServerKeyExchange.strings[14] = unmask("", key);
            DHServerKeyExchange.strings[15] = unmask("", key);
            DHServerKeyExchange.strings[16] = unmask("", key);
            DHServerKeyExchange.strings[17] = unmask("", key);
        }
    }
    
    /**
     * Server key exchange carrying a temporary RSA public key as a modulus and exponent, always
     * signed. The signature wrapper is kept in a field: the sending constructor signs with it, and
     * the parsing constructor prepares it for a later call to verify.
     */
    static final class RSAServerKeyExchange extends ServerKeyExchange
    {
        private byte[] modulus;
        private byte[] exponent;
        /**
         * Shared between construction and verify: the sending constructor uses it for signing, the
         * parsing constructor only picks its algorithm, and verify initializes and feeds it.
         */
        private SignatureWrapper signatureWrapper;
        private byte[] signature;
        
        /**
         * Signs both randoms, then the modulus and the exponent, each preceded by a two-byte
         * big-endian length, which is the same layout writeBody sends.
         */
        private void updateSignature(final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            this.signatureWrapper.update(clientRandom);
            this.signatureWrapper.update(serverRandom);
            final int modulusLength = this.modulus.length;
            this.signatureWrapper.update((byte)(modulusLength >> 8));
            this.signatureWrapper.update((byte)(modulusLength & 0xFF));
            this.signatureWrapper.update(this.modulus);
            final int exponentLength = this.exponent.length;
            this.signatureWrapper.update((byte)(exponentLength >> 8));
            this.signatureWrapper.update((byte)(exponentLength & 0xFF));
            this.signatureWrapper.update(this.exponent);
        }
        
        /**
         * Sending side: takes the modulus and exponent of the temporary key as minimal magnitudes.
         * It chooses the signature by comparing the private key's algorithm without regard to
         * case, then signs immediately.
         */
        RSAServerKeyExchange(final PublicKey ephemeralKey, final PrivateKey privateKey, final RandomCookie clientRandom, final RandomCookie serverRandom, final SecureRandom secureRandom) throws GeneralSecurityException {
            final RSAPublicKeySpec spec = CryptoFactory.getRSAPublicKeySpec(ephemeralKey);
            this.modulus = unsignedBytes(spec.getModulus());
            this.exponent = unsignedBytes(spec.getPublicExponent());
            if (privateKey.getAlgorithm().equalsIgnoreCase(RSAServerKeyExchange.strings[5])) {
                this.signatureWrapper = new SignatureWrapper(RSAServerKeyExchange.strings[4]);
            }
            else {
                this.signatureWrapper = new SignatureWrapper(RSAServerKeyExchange.strings[6]);
            }
            this.signatureWrapper.initSign(privateKey, secureRandom);
            this.updateSignature(clientRandom.randomBytes, serverRandom.randomBytes);
            this.signature = this.signatureWrapper.sign();
        }
        
        /**
         * Receiving side: picks the signature from whether the given key is a DSAPublicKey and
         * reads the three vectors; nothing is checked until verify is called.
         */
        RSAServerKeyExchange(final ByteInput byteInput, final PublicKey publicKey) throws IOException, NoSuchAlgorithmException {
            if (publicKey instanceof DSAPublicKey) {
                this.signatureWrapper = new SignatureWrapper(RSAServerKeyExchange.strings[8]);
            }
            else {
                this.signatureWrapper = new SignatureWrapper(RSAServerKeyExchange.strings[7]);
            }
            this.modulus = byteInput.readVector16();
            this.exponent = byteInput.readVector16();
            this.signature = byteInput.readVector16();
        }
        
        /**
         * Rebuilds the temporary RSA key from the received magnitudes; any failure is rethrown
         * unchecked.
         */
        PublicKey getPublicKey() {
            try {
                return CryptoFactory.getKeyFactory(RSAServerKeyExchange.strings[9]).generatePublic(new RSAPublicKeySpec(new BigInteger(1, this.modulus), new BigInteger(1, this.exponent)));
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        /**
         * Must follow the parsing constructor, which set up the wrapper; initVerify with the
         * server's key comes before the randoms and parameters are fed.
         */
        boolean verify(final PublicKey publicKey, final RandomCookie clientRandom, final RandomCookie serverRandom) throws GeneralSecurityException {
            this.signatureWrapper.initVerify(publicKey);
            this.updateSignature(clientRandom.randomBytes, serverRandom.randomBytes);
            return this.signatureWrapper.verify(this.signature);
        }
        
        @Override
        int getBodyLength() {
            // 6 bytes cover the three 16-bit length prefixes. This class has no version field, so
            // no hash and signature pair is ever counted or written.
            return 6 + this.modulus.length + this.exponent.length + this.signature.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeVector16(this.modulus);
            handshakeOutput.writeVector16(this.exponent);
            handshakeOutput.writeVector16(this.signature);
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(RSAServerKeyExchange.strings[1]);
            // Prints the heading, then the modulus and exponent only when debug is set and its
            // option is on.
            if (HandshakeMessage.debug == null) {
                return;
            }
            if (Debug.isOn(RSAServerKeyExchange.strings[0])) {
                Debug.println(out, RSAServerKeyExchange.strings[2], this.modulus);
                Debug.println(out, RSAServerKeyExchange.strings[3], this.exponent);
            }
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 3, 21, 108, 12, 94 };
            strings = new String[10];

            RSAServerKeyExchange.strings[0] = unmask("", key);
            RSAServerKeyExchange.strings[1] = unmask("", key);
            RSAServerKeyExchange.strings[2] = unmask("", key);
            RSAServerKeyExchange.strings[3] = unmask("", key);
            RSAServerKeyExchange.strings[4] = unmask("", key);
            RSAServerKeyExchange.strings[5] = unmask("", key);
            RSAServerKeyExchange.strings[6] = unmask("", key);
            RSAServerKeyExchange.strings[7] = unmask("", key);
            RSAServerKeyExchange.strings[8] = unmask("", key);
            RSAServerKeyExchange.strings[9] = unmask("", key);
        }
    }
    
    /**
     * Gives all server key exchange forms the same type code; the subclasses supply body, length
     * and printing.
     */
    abstract static class ServerKeyExchange extends HandshakeMessage
    {
        @Override
        int getType() {
            return SERVER_KEY_EXCHANGE;
        }
    }
    
    /**
     * Carries a certificate chain: either an array passed in for sending, or certificates decoded
     * from the wire one by one.
     */
    static final class CertificateMsg extends HandshakeMessage
    {
        private X509Certificate[] chain;
        /**
         * Filled lazily by getBodyLength and then reused by writeBody; null until that first call,
         * and again after a failed encoding.
         */
        private List<byte[]> encodedChain;
        private int messageLength;
        
        @Override
        int getType() {
            return CERTIFICATE;
        }
        
        /**
         * Keeps the caller's array itself; encoding waits until getBodyLength is first called.
         */
        CertificateMsg(final X509Certificate[] chain) {
            this.chain = chain;
        }
        
        /**
         * Reads a 24-bit total length, then certificates each prefixed by a 24-bit length, until
         * the total is used up.
         */
        CertificateMsg(final ByteInput byteInput) throws IOException {
            int remaining = byteInput.readUint24();
            final List<Certificate> list = new ArrayList<Certificate>(4);
            CertificateFactory certificateFactory = null;
            while (remaining > 0) {
                final byte[] encoded = byteInput.readVector24();
                // Each certificate uses 3 length bytes plus its encoding; for example, a total of
                // 1809 covers certificates of 1000 and 800 bytes.
                remaining -= 3 + encoded.length;
                try {
                    // The factory is created on the first certificate only, so an empty list never
                    // looks one up and gives an empty chain.
                    if (certificateFactory == null) {
                        certificateFactory = CertificateFactory.getInstance(CertificateMsg.strings[0], CertificateMsg.strings[1]);
                    }
                    list.add(certificateFactory.generateCertificate(new ByteArrayInputStream(encoded)));
                }
                catch (CertificateException ex) {
                    // Decoding failures become SSLProtocolException and provider failures
                    // SSLException, each keeping the original as its cause.
                    throw (SSLProtocolException)new SSLProtocolException(ex.getMessage()).initCause(ex);
                }
                catch (NoSuchProviderException ex2) {
                    throw (SSLException)new SSLException(ex2.getMessage()).initCause(ex2);
                }
            }
            this.chain = list.toArray(new X509Certificate[list.size()]);
        }
        
        @Override
        int getBodyLength() {
            // encodes the chain once and caches the encodings and total length
            if (this.encodedChain == null) {
                // Starts at 3 for the outer 24-bit length, then adds 3 plus the encoded size for
                // each certificate.
                this.messageLength = 3;
                this.encodedChain = new ArrayList<byte[]>(this.chain.length);
                try {
                    for (final X509Certificate certificate : this.chain) {
                        final byte[] encoded = certificate.getEncoded();
                        this.encodedChain.add(encoded);
                        this.messageLength += encoded.length + 3;
                    }
                }
                catch (CertificateEncodingException ex) {
                    // Clearing the partial list makes the next call encode again instead of
                    // caching an incomplete chain.
                    this.encodedChain = null;
                    throw new RuntimeException(CertificateMsg.strings[2], ex);
                }
            }
            return this.messageLength;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // The list length written is the body length minus the 3-byte prefix. Calling
            // getBodyLength here also fills encodedChain when writeBody runs first.
            handshakeOutput.writeUint24(this.getBodyLength() - 3);
            for (final byte[] encoded : this.encodedChain) {
                handshakeOutput.writeVector24(encoded);
            }
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(CertificateMsg.strings[4]);
            if (HandshakeMessage.debug == null || !Debug.isOn(CertificateMsg.strings[3])) {
                return;
            }
            // Each certificate is printed on its own line together with its index in the chain.
            for (int i = 0; i < this.chain.length; ++i) {
                out.println(CertificateMsg.strings[7] + i + CertificateMsg.strings[5] + this.chain[i]);
            }
            out.println(CertificateMsg.strings[6]);
        }
        
        X509Certificate[] getCertificateChain() {
            // Returns a shallow copy, so callers cannot replace or reorder entries in the stored
            // chain.
            return this.chain.clone();
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 50, 19, 59, 37, 54 };
            strings = new String[8];

            CertificateMsg.strings[0] = unmask("", key);
            CertificateMsg.strings[1] = unmask("", key);
            CertificateMsg.strings[2] = unmask("", key);
            CertificateMsg.strings[3] = unmask("", key);
            CertificateMsg.strings[4] = unmask("", key);
            CertificateMsg.strings[5] = unmask("", key);
            CertificateMsg.strings[6] = unmask("", key);
            CertificateMsg.strings[7] = unmask("", key);
        }
    }
    
    /**
     * The server's reply to the client hello, choosing version, random, session, cipher suite and
     * compression, plus any extensions. Fields are package-visible and are set directly when
     * sending.
     */
    static final class ServerHello extends HandshakeMessage
    {
        ProtocolVersion protocolVersion;
        RandomCookie serverRandom;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        /**
         * Starts as an empty extension set, which stands when the received body ends before any
         * extensions.
         */
        HelloExtensions extensions = new HelloExtensions();
        int messageLength;
        
        @Override
        int getType() {
            return SERVER_HELLO;
        }
        
        ServerHello() {
        }
        
        /**
         * Reads the fixed fields in wire order and treats any bytes beyond their length as
         * extensions. The session identifier's length is checked against the received version.
         */
        ServerHello(final ByteInput byteInput, final int length) throws IOException {
            this.protocolVersion = ProtocolVersion.valueOf(byteInput.readUint8(), byteInput.readUint8());
            this.serverRandom = new RandomCookie(byteInput);
            this.sessionId = new SessionId(byteInput.readVector8());
            this.sessionId.checkLength(this.protocolVersion);
            this.cipherSuite = CipherSuite.valueOf(byteInput.readUint8(), byteInput.readUint8());
            this.compressionMethod = (byte)byteInput.readUint8();
            // remaining bytes, if any, are the extensions
            if (this.getBodyLength() != length) {
                this.extensions = new HelloExtensions(byteInput);
            }
        }
        
        @Override
        int getBodyLength() {
            // 38 bytes cover 2 for the version, 32 for the random, 1 for the session identifier's
            // length, 2 for the cipher suite and 1 for compression. With a 32-byte session
            // identifier the body is 70 bytes plus the extensions.
            return 38 + this.sessionId.length() + this.extensions.length();
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeUint8(this.protocolVersion.major);
            handshakeOutput.writeUint8(this.protocolVersion.minor);
            this.serverRandom.write(handshakeOutput);
            handshakeOutput.writeVector8(this.sessionId.getId());
            // The 16-bit suite identifier goes high byte first: 0x1234 is sent as 0x12 and then
            // 0x34.
            handshakeOutput.writeUint8(this.cipherSuite.id >> 8);
            handshakeOutput.writeUint8(this.cipherSuite.id & 0xFF);
            handshakeOutput.writeUint8(this.compressionMethod);
            this.extensions.write(handshakeOutput);
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(ServerHello.strings[4] + this.protocolVersion);
            // The version is always printed; the random, session, suite, compression and
            // extensions follow only with debug and the option on.
            if (HandshakeMessage.debug == null) {
                return;
            }
            if (Debug.isOn(ServerHello.strings[2])) {
                out.print(ServerHello.strings[6]);
                this.serverRandom.print(out);
                out.print(ServerHello.strings[1]);
                out.println(this.sessionId);
                out.println(ServerHello.strings[5] + this.cipherSuite);
                out.println(ServerHello.strings[0] + this.compressionMethod);
                this.extensions.print(out);
                out.println(ServerHello.strings[3]);
            }
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 96, 52, 52, 126, 66 };
            strings = new String[7];

            ServerHello.strings[0] = unmask("", key);
            ServerHello.strings[1] = unmask("", key);
            ServerHello.strings[2] = unmask("", key);
            ServerHello.strings[3] = unmask("", key);
            ServerHello.strings[4] = unmask("", key);
            ServerHello.strings[5] = unmask("", key);
            ServerHello.strings[6] = unmask("", key);
        }
    }
    
    /**
     * The client's opening message: version, random, session identifier, offered cipher suites,
     * compression methods and extensions. It is built locally for sending and parsed for
     * receiving; the add methods append extensions before sending.
     */
    static final class ClientHello extends HandshakeMessage
    {
        ProtocolVersion protocolVersion;
        RandomCookie clientRandom;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        byte[] compressionMethods;
        HelloExtensions extensions = new HelloExtensions();
        /**
         * The one-entry compression list that every locally built hello offers.
         */
        private static final byte[] NULL_COMPRESSION;
        
        /**
         * Draws a new random from the given SecureRandom and offers only the default compression
         * list; extensions start empty and are appended through the add methods.
         */
        ClientHello(final SecureRandom secureRandom, final ProtocolVersion protocolVersion, final SessionId sessionId, final CipherSuiteList cipherSuites) {
            this.protocolVersion = protocolVersion;
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;
            this.clientRandom = new RandomCookie(secureRandom);
            this.compressionMethods = ClientHello.NULL_COMPRESSION;
        }
        
        /**
         * Reads the fixed fields in wire order; if the header's length exceeds the length computed
         * with empty extensions, the remaining bytes are parsed as extensions.
         */
        ClientHello(final ByteInput byteInput, final int length) throws IOException {
            this.protocolVersion = ProtocolVersion.valueOf(byteInput.readUint8(), byteInput.readUint8());
            this.clientRandom = new RandomCookie(byteInput);
            this.sessionId = new SessionId(byteInput.readVector8());
            this.sessionId.checkLength(this.protocolVersion);
            this.cipherSuites = new CipherSuiteList(byteInput);
            this.compressionMethods = byteInput.readVector8();
            // remaining bytes, if any, are the extensions
            if (this.getBodyLength() != length) {
                this.extensions = new HelloExtensions(byteInput);
            }
        }
        
        CipherSuiteList getCipherSuites() {
            return this.cipherSuites;
        }
        
        /**
         * Appends a server name extension for the given names; if building it throws IOException,
         * nothing is added and the exception does not reach the caller.
         */
        void addServerNameExtension(final List<SNIServerName> serverNames) {
            try {
                this.extensions.add(new ServerNameExtension(serverNames));
            }
            catch (IOException ex) {
            }
        }
        
        void setCipherSuites(final CipherSuiteList cipherSuites) {
            this.cipherSuites = cipherSuites;
        }
        
        /**
         * Appends a signature algorithms extension built from the given collection.
         */
        void addSignatureAlgorithmsExtension(final Collection<SignatureAndHashAlgorithm> algorithms) {
            final SignatureAlgorithmsExtension extension = new SignatureAlgorithmsExtension(algorithms);
            this.extensions.add(extension);
        }
        
        @Override
        int getType() {
            return CLIENT_HELLO;
        }
        
        @Override
        int getBodyLength() {
            // 38 bytes cover 2 for the version, 32 for the random, 1 for the session identifier's
            // length, 2 for the cipher suite list's length and 1 for the compression list's
            // length; each suite then adds 2 bytes.
            return 38 + this.sessionId.length() + this.cipherSuites.size() * 2 + this.compressionMethods.length + this.extensions.length();
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // The write order must match the parsing constructor: version, random, session
            // identifier, suites, compression, extensions.
            handshakeOutput.writeUint8(this.protocolVersion.major);
            handshakeOutput.writeUint8(this.protocolVersion.minor);
            this.clientRandom.write(handshakeOutput);
            handshakeOutput.writeVector8(this.sessionId.getId());
            this.cipherSuites.write(handshakeOutput);
            handshakeOutput.writeVector8(this.compressionMethods);
            this.extensions.write(handshakeOutput);
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(ClientHello.strings[1] + this.protocolVersion);
            // The version is always printed; the other fields follow only with debug and the
            // option on.
            if (HandshakeMessage.debug == null) {
                return;
            }
            if (Debug.isOn(ClientHello.strings[2])) {
                out.print(ClientHello.strings[3]);
                this.clientRandom.print(out);
                out.print(ClientHello.strings[0]);
                out.println(this.sessionId);
                out.println(ClientHello.strings[5] + this.cipherSuites);
                Debug.println(out, ClientHello.strings[4], this.compressionMethods);
                this.extensions.print(out);
                out.println(ClientHello.strings[6]);
            }
        }

        private static final String[] strings;
        
        static {
            final int[] key = { 7, 97, 35, 94, 13 };
            strings = new String[7];

            ClientHello.strings[0] = unmask("", key);
            ClientHello.strings[1] = unmask("", key);
            ClientHello.strings[2] = unmask("", key);
            ClientHello.strings[3] = unmask("", key);
            ClientHello.strings[4] = unmask("", key);
            ClientHello.strings[5] = unmask("", key);
            ClientHello.strings[6] = unmask("", key);

            NULL_COMPRESSION = new byte[] { 0 };
        }
    }
    
    /**
     * Asks the peer to start a new handshake; its body is always empty.
     */
    static final class HelloRequest extends HandshakeMessage
    {
        private static final String label;
        
        @Override
        int getType() {
            return HELLO_REQUEST;
        }
        
        HelloRequest() {
        }
        
        /**
         * Reads nothing, since the body has no bytes.
         */
        HelloRequest(final ByteInput byteInput) throws IOException {
        }
        
        @Override
        int getBodyLength() {
            // Only the four-byte header goes out for this message.
            return 0;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
        }
        
        @Override
        void print(final PrintStream out) throws IOException {
            out.println(HelloRequest.label);
        }
        
        static {
            label = unmask("", new int[] { 90, 76, 82, 123, 40 });
        }
    }
}
