/*
 * Generates an ephemeral EC key pair on a TLS named curve when constructed and gives out its
 * public key for the key exchange message.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

// An ephemeral elliptic curve Diffie-Hellman key pair on a named curve
final class ECDHKeyAgreement {

    private final KeyPair keyPair;

    // a fresh key pair on the curve with this TLS named curve id
    ECDHKeyAgreement(int curveId, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The curve id must be one that EllipticCurves knows (23, 24 or 25); it is turned into
        // that curve's object identifier for the generator.
        generator.initialize(new ECGenParameterSpec(EllipticCurves.getCurveOid(curveId)), random);
        this.keyPair = generator.generateKeyPair();
    }

    ECPublicKey getPublicKey() {
        return (ECPublicKey) keyPair.getPublic();
    }
}
