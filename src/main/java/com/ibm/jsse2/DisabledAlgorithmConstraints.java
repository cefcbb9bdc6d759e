/*
 * Implements AlgorithmConstraints by matching names against a deny list that is read once, at
 * construction, from a security property. Entries and checked names are normalised the same way:
 * uppercase, WITH turned into an underscore, and underscores added at both ends, so a plain
 * substring test matches whole parts only. The key and combined overloads reduce to this name
 * test, and the primitives and parameters are never looked at.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// Algorithm constraints from a security property that lists disabled algorithms, comma separated.
// An algorithm (or cipher suite) name is disabled when one of its underscore-separated parts,
// or a run of them, is a listed name. Entries with key-size conditions are not applied.
final class DisabledAlgorithmConstraints implements AlgorithmConstraints {

    private static final String DEFAULT_PROPERTY = "jdk.tls.disabledAlgorithms";

    private final List<String> disabled = new ArrayList<>();

    // the property's name, null for jdk.tls.disabledAlgorithms
    DisabledAlgorithmConstraints(String propertyName) {
        String value = Security.getProperty(propertyName == null ? DEFAULT_PROPERTY : propertyName);
        if (value != null) {
            for (String entry : value.split(",")) {
                entry = entry.trim();
                // Entries with a space, such as RSA keySize < 1024, are skipped.
                if (!entry.isEmpty() && entry.indexOf(' ') < 0) {
                    // RC4 becomes _RC4_, and MD5withRSA becomes _MD5_RSA_.
                    disabled.add("_" + entry.toUpperCase(Locale.ROOT).replace("WITH", "_") + "_");
                }
            }
        }
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // TLS_RSA_WITH_RC4_128_SHA becomes _TLS_RSA___RC4_128_SHA_, which contains _RC4_ and is
        // refused; a SHA entry does not block SHA256, because _SHA_ is not in _SHA256_.
        String parts = "_" + algorithm.toUpperCase(Locale.ROOT).replace("WITH", "_") + "_";
        for (String entry : disabled) {
            if (parts.contains(entry)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        // The key is checked by its algorithm name, such as RSA.
        return permits(primitives, key.getAlgorithm(), null);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        // Both the named algorithm and the key's algorithm must pass.
        return permits(primitives, algorithm, parameters) && permits(primitives, key);
    }
}
