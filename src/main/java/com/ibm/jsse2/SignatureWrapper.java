package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

// The signature of a handshake message, over the JCA Signature of the given name
final class SignatureWrapper {

    private final Signature signature;

    SignatureWrapper(String algorithm) throws NoSuchAlgorithmException {
        this.signature = Signature.getInstance(algorithm);
    }

    // the algorithm name alone fixes the scheme, whatever the version
    SignatureWrapper(String algorithm, ProtocolVersion version) throws NoSuchAlgorithmException {
        this(algorithm);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
        signature.initSign(key);
    }

    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        signature.initSign(key, random);
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    void update(byte b) throws SignatureException {
        signature.update(b);
    }

    void update(byte[] bytes) throws SignatureException {
        signature.update(bytes);
    }

    // the legacy RSA input: the finished MD5 hash, then the finished SHA-1 hash
    void update(MessageDigest md5, MessageDigest sha) throws SignatureException {
        signature.update(md5.digest());
        signature.update(sha.digest());
    }

    byte[] sign() throws SignatureException {
        return signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException {
        return signature.verify(signatureBytes);
    }
}
