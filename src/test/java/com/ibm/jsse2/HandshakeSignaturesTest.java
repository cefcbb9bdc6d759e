package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeMessagesTest.RANDOM;
import static com.ibm.jsse2.HandshakeMessagesTest.SHA256_ECDSA;
import static com.ibm.jsse2.HandshakeMessagesTest.TLS12;
import static com.ibm.jsse2.HandshakeMessagesTest.body;
import static com.ibm.jsse2.HandshakeMessagesTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.DHServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ECDHServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.Finished;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HandshakeSignaturesTest {

    static KeyPair ec;

    static DHKeyAgreement dh;

    final byte[] clientRandom = new RandomCookie(RANDOM).randomBytes;

    final byte[] serverRandom = new RandomCookie(RANDOM).randomBytes;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        ec = generator.generateKeyPair();
        dh = new DHKeyAgreement(2048, RANDOM);
    }

    // a JCA SHA256withECDSA check of a signature over the parts
    static boolean jcaVerifies(byte[] signature, byte[]... parts) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(ec.getPublic());
        for (byte[] part : parts) {
            verifier.update(part);
        }
        return verifier.verify(signature);
    }

    static byte[] tail(byte[] written, int from) {
        return Arrays.copyOfRange(written, from, written.length);
    }

    @Test
    void dhServerKeyExchangeParsesBackUnsigned() throws Exception {
        DHServerKeyExchange exchange = new DHServerKeyExchange(dh, TLS12);
        DHServerKeyExchange parsed = new DHServerKeyExchange(body(exchange), TLS12, false);
        assertEquals(dh.getModulus(), parsed.getModulus());
        assertEquals(dh.getBase(), parsed.getBase());
        assertEquals(dh.getPublicKey(), parsed.getServerPublicKey());
        byte[] written = bytes(exchange);
        assertArrayEquals(written, bytes(parsed));
        ByteInput truncated = new ByteInput(Arrays.copyOfRange(written, 4, written.length - 1));
        assertThrows(SSLProtocolException.class, () -> new DHServerKeyExchange(truncated, TLS12, false));
    }

    @Test
    void signedDhServerKeyExchangeVerifiesOnlyWhatWasSigned() throws Exception {
        DHServerKeyExchange exchange = new DHServerKeyExchange(dh, ec.getPrivate(), clientRandom, serverRandom,
                RANDOM, SHA256_ECDSA, TLS12);
        PublicKey key = ec.getPublic();
        new DHServerKeyExchange(body(exchange), key, clientRandom, serverRandom, 0, List.of(SHA256_ECDSA), TLS12, false);
        assertThrows(SSLHandshakeException.class, () -> new DHServerKeyExchange(body(exchange), key, clientRandom,
                serverRandom, 0, List.of(SignatureAndHashAlgorithm.of(4, 1, 0)), TLS12, false));
        clientRandom[0]++;
        assertThrows(SSLKeyException.class, () -> new DHServerKeyExchange(body(exchange), key, clientRandom,
                serverRandom, 0, List.of(SHA256_ECDSA), TLS12, false));
    }

    @Test
    void ecdhServerKeyExchangeNamesTheCurveAndSignsItsParameters() throws Exception {
        ECDHKeyAgreement ecdh = new ECDHKeyAgreement(23, RANDOM);
        ECDHServerKeyExchange anonymous = new ECDHServerKeyExchange(ecdh, null, clientRandom, serverRandom, RANDOM,
                null, TLS12);
        byte[] params = tail(bytes(anonymous), 4);
        // named curve secp256r1, an uncompressed point of 65 bytes
        assertArrayEquals(bytes(3, 0, 23, 65, 4), Arrays.copyOf(params, 5));
        assertEquals(4 + 65, params.length);
        ECDHServerKeyExchange signed = new ECDHServerKeyExchange(ecdh, ec.getPrivate(), clientRandom, serverRandom,
                RANDOM, SHA256_ECDSA, TLS12);
        byte[] written = tail(bytes(signed), 4);
        assertArrayEquals(params, Arrays.copyOf(written, params.length));
        assertArrayEquals(bytes(4, 3), Arrays.copyOfRange(written, params.length, params.length + 2));
        assertTrue(jcaVerifies(tail(written, params.length + 4), clientRandom, serverRandom, params));
    }

    @Test
    void tls12CertificateVerifySignsTheTranscript() throws Exception {
        HandshakeHashes hashes = new HandshakeHashes();
        hashes.update(bytes(0, 1, 2, 3), 1, 3);
        CertificateVerify verify = new CertificateVerify(TLS12, hashes, ec.getPrivate(), null, RANDOM, SHA256_ECDSA);
        assertTrue(jcaVerifies(tail(bytes(verify), 8), bytes(1, 2, 3)));
        CertificateVerify parsed = new CertificateVerify(body(verify), List.of(SHA256_ECDSA), TLS12);
        assertEquals(SHA256_ECDSA, parsed.getSignatureAlgorithm());
        assertTrue(parsed.verify(TLS12, hashes, ec.getPublic(), null));
        hashes.update(bytes(4), 0, 1);
        assertFalse(parsed.verify(TLS12, hashes, ec.getPublic(), null));
        assertThrows(SSLHandshakeException.class,
                () -> new CertificateVerify(body(verify), List.of(SignatureAndHashAlgorithm.of(2, 3, 0)), TLS12));
    }

    // the MD5 half of an SSL 3.0 Finished: MD5(key, pad2, MD5(messages, sender, key, pad1))
    static byte[] md5Half(byte[] messages, String sender, byte[] key) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(messages);
        md5.update(sender.getBytes(StandardCharsets.US_ASCII));
        md5.update(key);
        md5.update(HandshakeMessage.MD5_PAD1);
        byte[] inner = md5.digest();
        md5.update(key);
        md5.update(HandshakeMessage.MD5_PAD2);
        return md5.digest(inner);
    }

    @Test
    void ssl30FinishedHashesTheSenderAndVerifies() throws Exception {
        HandshakeHashes hashes = new HandshakeHashes();
        hashes.update(bytes(1, 2, 3), 0, 3);
        byte[] master = new RandomCookie(RANDOM).randomBytes;
        SecretKey key = new SecretKeySpec(master, "TlsMasterSecret");
        ProtocolVersion ssl30 = ProtocolVersion.SSL30;
        Finished client = new Finished(ssl30, hashes, Finished.CLIENT, key, null);
        Finished server = new Finished(ssl30, hashes, Finished.SERVER, key, null);
        assertEquals(4 + 36, bytes(client).length);
        assertArrayEquals(md5Half(bytes(1, 2, 3), "CLNT", master), Arrays.copyOf(client.getVerifyData(), 16));
        assertArrayEquals(md5Half(bytes(1, 2, 3), "SRVR", master), Arrays.copyOf(server.getVerifyData(), 16));
        Finished parsed = new Finished(ssl30, body(client), null);
        assertTrue(parsed.verify(hashes, Finished.CLIENT, key));
        assertFalse(parsed.verify(hashes, Finished.SERVER, key));
        assertThrows(RuntimeException.class, () -> parsed.verify(hashes, 3, key));
    }
}
