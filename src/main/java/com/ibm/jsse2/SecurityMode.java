/*
 * Holds three settings fixed at class load from system properties. getInteger also falls back to 0
 * when a value is not a number, and getBoolean is true only for "true" in any letter case.
 */
package com.ibm.jsse2;

// The security mode settings, each read once from a system property:
// com.ibm.jsse2.restricted (true or false), com.ibm.jsse2.strictness and com.ibm.jsse2.level (numbers, 0 when unset)
final class SecurityMode {

    private static final boolean restricted = Boolean.getBoolean("com.ibm.jsse2.restricted");

    private static final int strictness = Integer.getInteger("com.ibm.jsse2.strictness", 0);

    private static final int level = Integer.getInteger("com.ibm.jsse2.level", 0);

    private SecurityMode() {
    }

    static boolean isRestricted() {
        return restricted;
    }

    static int getStrictness() {
        return strictness;
    }

    static int getLevel() {
        return level;
    }
}
