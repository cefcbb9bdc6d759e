// Stands in for the platform's certificate path algorithm checker (outside
// code). Written from its one caller, com.ibm.jsse2.util.PkixPathBuilder.
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

// Checks each certificate of a path against algorithm constraints: its
// signature algorithm and its public key
public class AlgorithmChecker extends PKIXCertPathChecker {

    private static final Set<CryptoPrimitive> SIGNATURE = Collections.unmodifiableSet(
            EnumSet.of(CryptoPrimitive.SIGNATURE));

    private final AlgorithmConstraints constraints;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) {
        // each certificate is checked on its own, in either direction
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return true;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        if (!(cert instanceof X509Certificate)) {
            return;
        }
        X509Certificate x509 = (X509Certificate) cert;
        String sigAlg = x509.getSigAlgName();
        if (!constraints.permits(SIGNATURE, sigAlg, null)) {
            throw new CertPathValidatorException("Algorithm constraints check failed on signature algorithm: "
                    + sigAlg);
        }
        if (!constraints.permits(SIGNATURE, x509.getPublicKey())) {
            throw new CertPathValidatorException("Algorithm constraints check failed on public key: "
                    + x509.getPublicKey().getAlgorithm());
        }
    }
}
