// Stands in for the platform's TLS PRF parameter spec (outside code): the input
// a TLS PRF key generator takes. Written from its one caller, HandshakeMessage.Finished.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This stub offers no getters, so none of the stored values can be read back, unlike the platform
 * spec, which exposes each one.
 */
public class TlsPrfParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey secret;
    private final String label;
    private final byte[] seed;
    private final int outputLength;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        this.secret = secret;
        this.label = label;
        this.seed = seed;
        this.outputLength = outputLength;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }
}
