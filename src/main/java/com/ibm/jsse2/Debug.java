/*
 * Decides from one system property whether debug output is wanted, and formats byte arrays for it.
 * The property is read when the class loads, so later changes to it have no effect.
 */
package com.ibm.jsse2;

import java.io.PrintStream;

// Debug output, switched on by the system property javax.net.debug (read once)
final class Debug {

    private static final String options = System.getProperty("javax.net.debug", "");

    private Debug() {
    }

    // null unless debugging is switched on for the option
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        // A substring test: the option text found anywhere in the property turns it on.
        return !options.isEmpty() && options.contains(option);
    }

    // prints the label and the bytes in hex
    static void println(PrintStream out, String label, byte[] data) {
        StringBuilder sb = new StringBuilder(label).append(": {");
        for (int i = 0; i < data.length; i++) {
            // Label k with bytes 0A FF prints as k: { 0A, FF }, and an empty array prints k: { }.
            sb.append(String.format(i == 0 ? " %02X" : ", %02X", data[i] & 0xFF));
        }
        out.println(sb.append(" }"));
    }
}
