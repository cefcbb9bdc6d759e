/*
 * Holds one integer mode, taken from a system property when the class is first used, and answers
 * two questions about it.
 */
package com.ibm.jsse2;

// The mode that reduces the cipher suites and certificate types, read once from the system
// property com.ibm.jsse2.clientAuthMode: 0 off, 1 restricted, 2 strict
final class ClientAuthMode {

    /**
     * Integer.getInteger gives the default 0 when the property is missing or not a number. Values
     * other than 1 and 2 act like 0. The field is not final, so it can be changed at run time.
     */
    static int mode = Integer.getInteger("com.ibm.jsse2.clientAuthMode", 0);

    private ClientAuthMode() {
    }

    static boolean isRestricted() {
        return mode == 1;
    }

    static boolean isStrict() {
        return mode == 2;
    }
}
