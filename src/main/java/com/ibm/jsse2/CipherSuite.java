/*
 * Keeps a fixed table of supported suites, filled once by the static block in preference order,
 * with lookups by name and by two-byte id and an unmodifiable view of the whole list. Each entry
 * records whether it is enabled by default, a strength score, its key exchange and its PRF, and it
 * can test lazily whether its bulk cipher is usable in this JCE. Ids missing from the table still
 * get a suite object, so a peer's list can be kept whole, but such suites never report as
 * available. Sorting follows table position, so the first entry is the most preferred.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

// A TLS 1.0-1.2 cipher suite: its standard name and id, key exchange, bulk cipher and PRF.
// Suites compare by preference, the order of the table below.
final class CipherSuite implements Comparable<CipherSuite> {

    enum KeyExchange {
        /**
         * isEC marks the exchanges that use elliptic curves: both ECDHE kinds and anonymous ECDH.
         */
        K_NULL(false), K_RSA(false), K_DHE_RSA(false), K_DHE_DSS(false), K_ECDHE_RSA(true),
        K_ECDHE_ECDSA(true), K_DH_ANON(false), K_ECDH_ANON(true);

        final boolean isEC;

        KeyExchange(boolean isEC) {
            this.isEC = isEC;
        }
    }

    // the PRF of TLS 1.2; P_NONE stands for the MD5/SHA-1 PRF of TLS 1.0 and 1.1
    enum PRF {
        /**
         * P_SHA256 has 32 output bytes over 64-byte blocks, P_SHA384 has 48 over 128.
         */
        P_NONE("", 0, 0), P_SHA256("SHA-256", 32, 64), P_SHA384("SHA-384", 48, 128);

        private final String hashAlgorithm;

        private final int hashLength;

        private final int blockSize;

        PRF(String hashAlgorithm, int hashLength, int blockSize) {
            this.hashAlgorithm = hashAlgorithm;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        String getHashAlgorithm() {
            return hashAlgorithm;
        }

        int getHashLength() {
            return hashLength;
        }

        int getBlockSize() {
            return blockSize;
        }
    }

    // a record MAC algorithm: MAC length, hash block length and output length
    static final class MacAlgorithm {
        final int hashLength;

        final int blockLength;

        final int outputLength;

        private MacAlgorithm(int hashLength, int blockLength) {
            this.hashLength = hashLength;
            this.blockLength = blockLength;
            // The MAC output is never truncated; it is as long as the hash.
            this.outputLength = hashLength;
        }
    }

    /**
     * For suites and states without a MAC; all lengths are zero.
     */
    static final MacAlgorithm NO_MAC = new MacAlgorithm(0, 0);

    // MD5, SSL 3.0 MAC or HMAC by version
    static final MacAlgorithm MD5_MAC = new MacAlgorithm(16, 64);

    // SHA-1, SSL 3.0 MAC or HMAC by version
    static final MacAlgorithm SHA_MAC = new MacAlgorithm(20, 64);

    // HMAC with SHA-256
    static final MacAlgorithm SHA256_MAC = new MacAlgorithm(32, 64);

    // HMAC with SHA-384
    static final MacAlgorithm SHA384_MAC = new MacAlgorithm(48, 128);

    /**
     * byName, byId and all are filled only by add, during class initialisation.
     */
    private static final Map<String, CipherSuite> byName = new HashMap<>();

    private static final Map<Integer, CipherSuite> byId = new HashMap<>();

    /**
     * Table order is preference order, and a suite's priority is its position here.
     */
    private static final List<CipherSuite> all = new ArrayList<>();

    final String name;

    final int id;

    /**
     * False for suites without encryption and for anonymous key exchanges; see add.
     */
    final boolean enabled;

    // the bulk cipher's key bits, plus 128 for a key exchange with forward secrecy
    final int strength;

    final KeyExchange keyExchange;

    final PRF prf;

    // JCE transformation of the bulk cipher, null for no encryption
    private final String transformation;

    private final int keyBits;

    private final int priority;

    /**
     * Cached result of isAvailable, null until the first check.
     */
    private volatile Boolean cipherPresent;

    private CipherSuite(String name, int id, boolean enabled, KeyExchange keyExchange,
            String transformation, int keyBits, PRF prf) {
        this.name = name;
        this.id = id;
        this.enabled = enabled;
        this.keyExchange = keyExchange;
        this.transformation = transformation;
        this.keyBits = keyBits;
        this.prf = prf;
        // This is read before add appends the suite, so the first entry gets 0. An unknown suite
        // from valueOf gets the table size, 28, and sorts after every known suite.
        this.priority = all.size();
        boolean forwardSecret = keyExchange == KeyExchange.K_DHE_RSA || keyExchange == KeyExchange.K_DHE_DSS
                || keyExchange == KeyExchange.K_ECDHE_RSA || keyExchange == KeyExchange.K_ECDHE_ECDSA;
        // For example, ECDHE with AES-256 scores 384, RSA with AES-256 scores 256 and RSA with
        // 3DES scores 112.
        this.strength = keyBits + (forwardSecret ? 128 : 0);
    }

    private static void add(String name, int id, KeyExchange keyExchange, String transformation, int keyBits,
            PRF prf) {
        // Suites without a bulk cipher or without authentication stay in the table but are not
        // enabled by default.
        boolean enabled = transformation != null && keyExchange != KeyExchange.K_DH_ANON
                && keyExchange != KeyExchange.K_ECDH_ANON;
        CipherSuite suite = new CipherSuite(name, id, enabled, keyExchange, transformation, keyBits, prf);
        all.add(suite);
        byName.put(name, suite);
        byId.put(id, suite);
    }

    static {
        // Each add call appends, so the order below is the preference order: GCM before CBC,
        // forward-secret exchanges before plain RSA, and the anonymous and null suites last.
        final String gcm = "AES/GCM/NoPadding";
        final String cbc = "AES/CBC/NoPadding";
        final PRF sha256 = PRF.P_SHA256;
        final PRF sha384 = PRF.P_SHA384;
        add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C, KeyExchange.K_ECDHE_ECDSA, gcm, 256, sha384);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B, KeyExchange.K_ECDHE_ECDSA, gcm, 128, sha256);
        add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030, KeyExchange.K_ECDHE_RSA, gcm, 256, sha384);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, KeyExchange.K_ECDHE_RSA, gcm, 128, sha256);
        add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F, KeyExchange.K_DHE_RSA, gcm, 256, sha384);
        add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E, KeyExchange.K_DHE_RSA, gcm, 128, sha256);
        add("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 0x00A2, KeyExchange.K_DHE_DSS, gcm, 128, sha256);
        add("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D, KeyExchange.K_RSA, gcm, 256, sha384);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C, KeyExchange.K_RSA, gcm, 128, sha256);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024, KeyExchange.K_ECDHE_ECDSA, cbc, 256, sha384);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028, KeyExchange.K_ECDHE_RSA, cbc, 256, sha384);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023, KeyExchange.K_ECDHE_ECDSA, cbc, 128, sha256);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027, KeyExchange.K_ECDHE_RSA, cbc, 128, sha256);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, KeyExchange.K_DHE_RSA, cbc, 128, sha256);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, KeyExchange.K_RSA, cbc, 256, sha256);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C, KeyExchange.K_RSA, cbc, 128, sha256);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009, KeyExchange.K_ECDHE_ECDSA, cbc, 128, sha256);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013, KeyExchange.K_ECDHE_RSA, cbc, 128, sha256);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, KeyExchange.K_DHE_RSA, cbc, 128, sha256);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, KeyExchange.K_DHE_DSS, cbc, 128, sha256);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, KeyExchange.K_RSA, cbc, 256, sha256);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, KeyExchange.K_RSA, cbc, 128, sha256);
        add("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, KeyExchange.K_RSA, "DESede/CBC/NoPadding", 112, sha256);
        add("TLS_RSA_WITH_CAMELLIA_128_CBC_SHA", 0x0041, KeyExchange.K_RSA, "Camellia/CBC/NoPadding", 128, sha256);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, KeyExchange.K_DH_ANON, cbc, 128, sha256);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xC018, KeyExchange.K_ECDH_ANON, cbc, 128, sha256);
        add("TLS_RSA_WITH_NULL_SHA256", 0x003B, KeyExchange.K_RSA, null, 0, sha256);
        add("TLS_RSA_WITH_NULL_SHA", 0x0002, KeyExchange.K_RSA, null, 0, sha256);
    }

    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Cipher suite name must not be null");
        }
        // Names must match the table exactly, case included.
        CipherSuite suite = byName.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    // the suite with these two id bytes; an unknown id gives an unavailable suite
    static CipherSuite valueOf(int id1, int id2) {
        // Masking lets callers pass signed bytes: (byte) 0xC0 with 0x2F gives 0xC02F,
        // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
        int id = ((id1 & 0xFF) << 8) | (id2 & 0xFF);
        CipherSuite suite = byId.get(id);
        if (suite == null) {
            // A new object on every call, not enabled, with no cipher and no key exchange; it is
            // not put into the maps, so equal unknown ids give distinct objects.
            suite = new CipherSuite(String.format("Unknown 0x%02X:0x%02X", id1 & 0xFF, id2 & 0xFF), id, false,
                    KeyExchange.K_NULL, null, 0, PRF.P_NONE);
        }
        return suite;
    }

    static Collection<CipherSuite> allSuites() {
        // Callers cannot change the table through this view.
        return Collections.unmodifiableList(all);
    }

    // under the restricted setting, suites without encryption or authentication are not allowed
    static boolean isAllowed(CipherSuite suite) {
        return !SecurityMode.isRestricted() || (suite.transformation != null
                && suite.keyExchange != KeyExchange.K_DH_ANON && suite.keyExchange != KeyExchange.K_ECDH_ANON);
    }

    // a known suite whose bulk cipher the JCE has
    boolean isAvailable() {
        // Suites that valueOf made for unknown ids stop here.
        if (!byId.containsKey(id)) {
            return false;
        }
        // Threads that race may each run the check, but they store the same answer, and volatile
        // makes it visible.
        if (cipherPresent == null) {
            boolean present = true;
            // A suite without encryption needs no cipher and counts as present.
            if (transformation != null) {
                try {
                    CryptoFactory.getCipher(transformation);
                    // The JCE must have the transformation and allow keys at least as long as the
                    // suite's, so a policy capped below 256 bits makes the AES-256 suites
                    // unavailable.
                    present = Cipher.getMaxAllowedKeyLength(transformation) >= keyBits;
                } catch (GeneralSecurityException e) {
                    present = false;
                }
            }
            cipherPresent = present;
        }
        return cipherPresent;
    }

    @Override
    public int compareTo(CipherSuite other) {
        // Lower priority sorts first, which puts the most preferred suite at the head of a sorted
        // list; two unknown suites compare equal.
        return Integer.compare(priority, other.priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
