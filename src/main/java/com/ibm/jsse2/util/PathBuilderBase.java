package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

// Base of the certificate path builders: builds and validates a peer's chain
// against a set of trusted certificates
abstract class PathBuilderBase {

    // the kind of builder and the key type it serves
    private final String type;

    private final String variant;

    // the time the chain is validated at; null means now
    Date validationDate;

    PathBuilderBase(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    public abstract Collection<X509Certificate> getTrustedCerts();

    // the validated chain, ending with the trusted certificate that anchors it
    abstract X509Certificate[] buildValidatedPath(X509Certificate[] certs, Collection<X509Certificate> addedCerts,
            AlgorithmConstraints constraints, Object checkerArg) throws CertificateException;
}
