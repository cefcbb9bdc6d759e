/*
 * Generates an ephemeral Diffie-Hellman key pair at construction and exposes the public parts a
 * server key exchange needs: the prime modulus, the generator and the public value. The private
 * key stays inside the KeyPair.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;

// An ephemeral Diffie-Hellman key pair: the group and the public value a server sends
final class DHKeyAgreement {

    private final KeyPair keyPair;

    // a fresh key pair in a group with a modulus of keySize bits
    DHKeyAgreement(int keySize, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DiffieHellman");
        // Only the modulus size is given, so the provider chooses the group parameters.
        generator.initialize(keySize, random);
        this.keyPair = generator.generateKeyPair();
    }

    BigInteger getModulus() {
        // The cast holds for keys made by the DiffieHellman generator above.
        return ((DHPublicKey) keyPair.getPublic()).getParams().getP();
    }

    BigInteger getBase() {
        return ((DHPublicKey) keyPair.getPublic()).getParams().getG();
    }

    BigInteger getPublicKey() {
        return ((DHPublicKey) keyPair.getPublic()).getY();
    }
}
