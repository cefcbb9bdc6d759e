/*
 * Two static switches are read once, when the class loads, from system properties.
 * Boolean.getBoolean makes each one true only when its property is the text "true", in any letter
 * case.
 */
package com.ibm.jsse2;

// The provider's switches for protocol names, each read once from a system property
final class IBMJSSEProvider2 {

    // the TLS aliases stand for all of SSLv3 to TLSv1.2 (com.ibm.jsse2.expandTlsNames)
    static boolean expandTlsNames = Boolean.getBoolean("com.ibm.jsse2.expandTlsNames");

    // SSLv3 is dropped from protocol lists (com.ibm.jsse2.disableSSLv3)
    static boolean disableSsl30 = Boolean.getBoolean("com.ibm.jsse2.disableSSLv3");

    private IBMJSSEProvider2() {
    }
}
