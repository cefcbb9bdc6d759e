/*
 * Generates a 1024-bit RSA key pair and checks that both RsaPremasterSecret constructors throw
 * SSLKeyException when given TLS 1.2 as both of their version arguments. One constructor takes the
 * public key; the other takes the private key, a ByteInput over an empty array and 0.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.net.ssl.SSLKeyException;

import org.junit.jupiter.api.Test;

class RsaPremasterSecretTest {

    // The class loads (its masked string table decodes to empty strings); the key
    // algorithm name it checks is one of them, so both sides stop at that check.
    @Test
    void bothSidesStopAtTheEmptyKeyAlgorithmName() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair rsa = generator.generateKeyPair();
        ProtocolVersion tls12 = ProtocolVersion.TLS12;
        assertThrows(SSLKeyException.class,
                () -> new RsaPremasterSecret(tls12, tls12, new SecureRandom(), rsa.getPublic()));
        assertThrows(SSLKeyException.class, () -> new RsaPremasterSecret(tls12, tls12, new SecureRandom(),
                new ByteInput(new byte[0]), 0, rsa.getPrivate()));
    }
}
