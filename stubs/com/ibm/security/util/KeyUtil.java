// Stands in for the platform's key checking utility (outside code). Written
// from its one caller, HandshakeMessage.DHServerKeyExchange.
package com.ibm.security.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private KeyUtil() {
    }

    // A Diffie-Hellman public value y must lie in 2..p-2; other specs pass
    public static void validate(KeySpec keySpec) throws InvalidKeyException {
        if (keySpec instanceof DHPublicKeySpec) {
            DHPublicKeySpec spec = (DHPublicKeySpec) keySpec;
            BigInteger y = spec.getY();
            BigInteger p = spec.getP();
            if (y.compareTo(TWO) < 0 || y.compareTo(p.subtract(TWO)) > 0) {
                throw new InvalidKeyException("Diffie-Hellman public value out of range");
            }
        }
    }
}
