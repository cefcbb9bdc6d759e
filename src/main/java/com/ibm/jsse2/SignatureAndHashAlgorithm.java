package com.ibm.jsse2;

// A TLS 1.2 SignatureAndHashAlgorithm: a hash byte and a signature byte.
// Two are equal when both bytes are; sequence is the place in the list it came from.
final class SignatureAndHashAlgorithm {

    // JCA names by hash id (none, md5, sha1, sha224, sha256, sha384, sha512)
    private static final String[] HASHES = { null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

    // JCA names by signature id (anonymous, rsa, dsa, ecdsa)
    private static final String[] SIGNATURES = { null, "RSA", "DSA", "ECDSA" };

    private final int hash;

    private final int signature;

    final int sequence;

    private SignatureAndHashAlgorithm(int hash, int signature, int sequence) {
        this.hash = hash;
        this.signature = signature;
        this.sequence = sequence;
    }

    static SignatureAndHashAlgorithm of(int hash, int signature, int sequence) {
        return new SignatureAndHashAlgorithm(hash, signature, sequence);
    }

    // the bytes one algorithm takes on the wire
    static int encodedLength() {
        return 2;
    }

    int getHash() {
        return hash;
    }

    int getSignature() {
        return signature;
    }

    // the JCA signature name, such as SHA256withRSA
    String getAlgorithmName() {
        String hashName = hash < HASHES.length ? HASHES[hash] : null;
        String signatureName = signature < SIGNATURES.length ? SIGNATURES[signature] : null;
        if (hashName == null || signatureName == null) {
            return "Unknown (hash:" + hash + ", signature:" + signature + ")";
        }
        return hashName + "with" + signatureName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SignatureAndHashAlgorithm
                && ((SignatureAndHashAlgorithm) other).hash == hash
                && ((SignatureAndHashAlgorithm) other).signature == signature;
    }

    @Override
    public int hashCode() {
        return (hash << 8) | signature;
    }
}
