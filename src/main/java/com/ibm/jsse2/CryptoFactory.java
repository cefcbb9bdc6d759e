/*
 * Wraps the JCA factory calls used by the handshake and record code so that lookups go through one
 * place, and adds a few conversions. Plain lookups take the first provider that serves an
 * algorithm; the alternate ones pick the second in provider order and fail when there is none. The
 * elliptic-curve helpers convert between ECPoint and the uncompressed encoding sized by the
 * curve's field, and look up named-curve parameters, giving null rather than failing.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

// JCA lookups of the algorithms the handshake and the records use
final class CryptoFactory {

    private CryptoFactory() {
    }

    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        return Mac.getInstance(algorithm);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    // the same lookup in the second provider that serves the algorithm
    static KeyGenerator getAlternateKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm, alternateProvider("KeyGenerator", algorithm));
    }

    static Cipher getAlternateCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation,
                alternateProvider("Cipher", transformation.split("/")[0]));
    }

    private static Provider alternateProvider(String type, String algorithm) throws NoSuchAlgorithmException {
        // Security.getProviders gives null when no provider serves the type; providers come in
        // preference order, so index 1 is the second choice.
        Provider[] providers = Security.getProviders(type + "." + algorithm);
        if (providers == null || providers.length < 2) {
            throw new NoSuchAlgorithmException("No second provider for " + type + " " + algorithm);
        }
        return providers[1];
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    // the restricted setting of SecurityMode
    static boolean isFipsEnabled() {
        return SecurityMode.isRestricted();
    }

    // the parameters of the named curve with this object identifier, null when unknown
    static ECParameterSpec getECParameterSpec(String oid) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // Unknown identifiers fail here, and the catch turns that into null, so callers must
            // test the result.
            parameters.init(new ECGenParameterSpec(oid));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    // the uncompressed encoding of a point: 04, X, Y
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // Bytes per coordinate, rounded up: a 256-bit field gives 32 and a 65-byte encoding, a
        // 521-bit field gives 66 and 133 bytes.
        int size = (curve.getField().getFieldSize() + 7) >> 3;
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        copyUnsigned(point.getAffineX(), encoded, 1, size);
        copyUnsigned(point.getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    private static void copyUnsigned(BigInteger value, byte[] dest, int offset, int size) {
        byte[] bytes = HandshakeMessage.unsignedBytes(value);
        // Right-aligns the value in its size bytes; the bytes before it stay zero from the new
        // array, which pads short coordinates.
        System.arraycopy(bytes, 0, dest, offset + size - bytes.length, bytes.length);
    }

    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException {
        int size = (curve.getField().getFieldSize() + 7) >> 3;
        // Compressed points and points sized for another curve are refused.
        if (encoded.length != 1 + 2 * size || encoded[0] != 4) {
            throw new IOException("Only uncompressed points of the curve's size are supported");
        }
        // The sign argument 1 makes each coordinate positive whatever its top bit.
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size)),
                new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
    }

    static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) throws GeneralSecurityException {
        // Goes through the RSA KeyFactory to get the modulus and exponent of any RSA public key,
        // whatever its class.
        return getKeyFactory("RSA").getKeySpec(key, RSAPublicKeySpec.class);
    }
}
