// Stands in for the platform's TLS RSA premaster secret parameter spec (outside
// code): the client version, and the decrypted premaster bytes when there are
// any, that a premaster secret key generator takes. Written from its one
// caller, RsaPremasterSecret.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This stub offers no getters, so neither version nor the secret bytes can be read back, unlike
 * the platform spec, which exposes them.
 */
public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;
    // null when a fresh premaster secret is to be generated
    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion) {
        this(majorVersion, minorVersion, null);
    }

    // encodedSecret: the 48 premaster secret bytes
    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret;
    }
}
