package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

// A certificate chain that could not be built or validated
final class PathValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    // the chain's last certificate is not trusted
    static final String REASON = "Last certificate of the chain is not trusted";

    PathValidationException(String message) {
        super(message);
    }

    PathValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
