package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.jsse2.HandshakeMessage.CertificateMsg;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class HandshakeMessagesTest {

    static final SecureRandom RANDOM = new SecureRandom();

    static final ProtocolVersion TLS12 = ProtocolVersion.TLS12;

    static final SignatureAndHashAlgorithm SHA256_ECDSA = SignatureAndHashAlgorithm.of(4, 3, 0);

    // the message as writeTo frames it
    static byte[] bytes(HandshakeMessage message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(new HandshakeOutput(out));
        return out.toByteArray();
    }

    // the written body, to parse back
    static ByteInput body(HandshakeMessage message) throws IOException {
        byte[] written = bytes(message);
        return new ByteInput(Arrays.copyOfRange(written, 4, written.length));
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static HandshakeMessage sized(int length) {
        return new HandshakeMessage() {
            int getType() {
                return 99;
            }

            int getBodyLength() {
                return length;
            }

            void writeBody(HandshakeOutput output) {
            }

            void print(PrintStream out) {
            }
        };
    }

    static ServerHello serverHello(byte[] sessionId) {
        ServerHello hello = new ServerHello();
        hello.protocolVersion = TLS12;
        hello.serverRandom = new RandomCookie(RANDOM);
        hello.sessionId = new SessionId(sessionId);
        hello.cipherSuite = CipherSuite.forName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        return hello;
    }

    @Test
    void writeToFramesTypeAndLengthAndRejectsOversizedBodies() throws IOException {
        assertArrayEquals(bytes(99, 1, 0x23, 0x45), bytes(sized(0x012345)));
        assertArrayEquals(bytes(0, 0, 0, 0), bytes(new HelloRequest()));
        assertArrayEquals(bytes(14, 0, 0, 0), bytes(new ServerHelloDone()));
        assertThrows(SSLException.class, () -> bytes(sized(1 << 24)));
    }

    @Test
    void clientHelloWritesSuitesAndExtensionsAndParsesBack() throws IOException {
        ClientHello hello = new ClientHello(RANDOM, TLS12, new SessionId(bytes(7, 8)),
                new CipherSuiteList(new ArrayList<>(CipherSuite.allSuites())));
        hello.setCipherSuites(new CipherSuiteList(CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA")));
        hello.addSignatureAlgorithmsExtension(List.of(SHA256_ECDSA));
        hello.addServerNameExtension(List.of(new SNIHostName("a.b")));
        byte[] written = bytes(hello);
        // suites, null compression, 20 bytes of extensions: signature_algorithms, server_name
        byte[] tail = bytes(0, 2, 0, 0x2F, 1, 0, 0, 20, 0, 13, 0, 4, 0, 2, 4, 3,
                0, 0, 0, 8, 0, 6, 0, 0, 3, 'a', '.', 'b');
        assertArrayEquals(tail, Arrays.copyOfRange(written, written.length - tail.length, written.length));
        assertArrayEquals(bytes(1, 0, 0, written.length - 4, 3, 3), Arrays.copyOf(written, 6));
        assertArrayEquals(written, bytes(new ClientHello(body(hello), written.length - 4)));
    }

    @Test
    void serverHelloParsesBackWithAndWithoutExtensions() throws IOException {
        ServerHello hello = serverHello(new byte[32]);
        byte[] plain = bytes(hello);
        assertEquals(4 + 38 + 32, plain.length);
        assertArrayEquals(plain, bytes(new ServerHello(body(hello), plain.length - 4)));
        hello.extensions.add(new HelloExtension(0xFF01, bytes(0)));
        byte[] extended = bytes(hello);
        ServerHello parsed = new ServerHello(body(hello), extended.length - 4);
        assertArrayEquals(extended, bytes(parsed));
        assertEquals(hello.cipherSuite, parsed.cipherSuite);
    }

    @Test
    void helloParsingRejectsBadLengths() throws IOException {
        ServerHello longId = serverHello(new byte[33]);
        assertThrows(SSLProtocolException.class, () -> new ServerHello(body(longId), bytes(longId).length - 4));
        ServerHello hello = serverHello(new byte[0]);
        byte[] plain = bytes(hello);
        ByteInput truncated = new ByteInput(Arrays.copyOfRange(plain, 4, plain.length - 1));
        assertThrows(SSLProtocolException.class, () -> new ServerHello(truncated, plain.length - 4));
        hello.extensions.add(new HelloExtension(0xFF01, bytes(0)));
        byte[] extended = bytes(hello);
        extended[4 + 38 + 1]--; // the extensions' total length, one short of the extension
        ByteInput overrun = new ByteInput(Arrays.copyOfRange(extended, 4, extended.length));
        assertThrows(SSLProtocolException.class, () -> new ServerHello(overrun, extended.length - 4));
    }

    @Test
    void certificateRequestTypesFollowTheModeAndTls12NeedsAlgorithms() throws IOException {
        List<SignatureAndHashAlgorithm> algorithms = List.of(SignatureAndHashAlgorithm.of(4, 1, 1), SHA256_ECDSA);
        CertificateRequest request = new CertificateRequest(new X509Certificate[0],
                CipherSuite.KeyExchange.K_ECDHE_ECDSA, algorithms, TLS12);
        assertArrayEquals(bytes(13, 0, 0, 11, 2, 1, 2, 0, 4, 4, 1, 4, 3, 0, 0), bytes(request));
        int mode = ClientAuthMode.mode;
        try {
            ClientAuthMode.mode = 1;
            CertificateRequest ecdsa = new CertificateRequest(new X509Certificate[0],
                    CipherSuite.KeyExchange.K_ECDHE_ECDSA, null, ProtocolVersion.TLS11);
            assertArrayEquals(bytes(13, 0, 0, 4, 1, 64, 0, 0), bytes(ecdsa));
            assertArrayEquals(bytes(ecdsa), bytes(new CertificateRequest(body(ecdsa), ProtocolVersion.TLS11)));
        } finally {
            ClientAuthMode.mode = mode;
        }
        assertThrows(SSLProtocolException.class, () -> new CertificateRequest(new X509Certificate[0],
                CipherSuite.KeyExchange.K_RSA, List.of(), TLS12));
    }

    @Test
    void certificateRequestParsesNamesAndWritesThemBack() throws IOException {
        X500Principal name = new X500Principal("CN=a, O=b");
        byte[] dn = name.getEncoded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HandshakeOutput output = new HandshakeOutput(out);
        output.write(13);
        output.writeUint24(2 + 4 + 4 + dn.length);
        output.write(bytes(1, 64, 0, 2, 4, 3, 0, 2 + dn.length));
        output.writeVector16(dn);
        byte[] written = out.toByteArray();
        CertificateRequest request = new CertificateRequest(
                new ByteInput(Arrays.copyOfRange(written, 4, written.length)), TLS12);
        assertArrayEquals(new X500Principal[] { name }, request.getPrincipals());
        assertEquals(List.of(SHA256_ECDSA), request.getSignatureAlgorithms());
        assertArrayEquals(written, bytes(request));
    }

    @Test
    void certificateRequestParsingRejectsBadLengthsAndNames() {
        for (byte[] bad : new byte[][] {
                bytes(1, 64, 0, 0, 0, 0), // no signature algorithm
                bytes(1, 64, 0, 3, 4, 3, 4, 0, 0), // half an algorithm
                bytes(1, 64, 0, 2, 4, 3, 0, 1, 0), // names shorter than one name
                bytes(1, 64, 0, 2, 4, 3, 0, 4, 0, 2, 1, 2) }) { // a name that is no DER name
            assertThrows(SSLProtocolException.class,
                    () -> new CertificateRequest(new ByteInput(bad), TLS12).getPrincipals());
        }
    }

    @Test
    void emptyCertificateChainParsesBack() throws IOException {
        CertificateMsg message = new CertificateMsg(new X509Certificate[0]);
        assertArrayEquals(bytes(11, 0, 0, 3, 0, 0, 0), bytes(message));
        assertEquals(0, new CertificateMsg(body(message)).getCertificateChain().length);
    }

    @Test
    void printWithoutDebugGivesTheHeadingLineOnly() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(out, true);
        new ClientHello(RANDOM, TLS12, new SessionId(new byte[0]),
                new CipherSuiteList(new ArrayList<>(CipherSuite.allSuites()))).print(print);
        serverHello(new byte[0]).print(print);
        new CertificateMsg(new X509Certificate[0]).print(print);
        new CertificateRequest(new X509Certificate[0], CipherSuite.KeyExchange.K_RSA, null,
                ProtocolVersion.TLS10).print(print);
        new ServerHelloDone().print(print);
        assertEquals(String.format("TLSv1.2%nTLSv1.2%n%n%n%n"), out.toString());
    }
}
