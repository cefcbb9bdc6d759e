package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

final class CipherSuiteList {
    // strings are kept masked in the class file and unmasked on class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    // the CipherSuites in the list
    private ArrayList<CipherSuite> suites;

    // indicating the list has ECC suites
    private volatile Boolean ecSupported;

    // array of names of the CipherSuites, created on demand
    private String[] names;

    // lazily created list of strong CipherSuites (static)
    private static CipherSuiteList strongSuites;

    // lazily created list of all usable CipherSuites (static)
    private static CipherSuiteList defaultSuites;

    static private AlgorithmConstraints constraints =
            new DisabledAlgorithmConstraints(null);

    // internal method, does not clone the given ArrayList (for performance)
    CipherSuiteList(ArrayList<CipherSuite> suites) {
        this.suites = suites;
    }

    CipherSuiteList(CipherSuite suite) {
        if (CipherSuite.isAllowed(suite) == false) {
            throw new IllegalArgumentException(STRINGS[0]
                    + suite.toString() + STRINGS[1]);
        }
        this.suites = new ArrayList<>(1);
        this.suites.add(suite);
    }

    // create a list of the named CipherSuites in the given order
    CipherSuiteList(String[] strings) {
        if (strings == null) {
            throw new IllegalArgumentException(STRINGS[7]);
        }

        // create an empty list of suites in the same order as the strings array
        suites = new ArrayList<>(strings.length);

        boolean locked = false;
        for (int i = 0; i < strings.length; i++) {
            String cipherSuiteName = strings[i];

            CipherSuite suite = CipherSuite.forName(cipherSuiteName);

            // take the class lock once before the suite is checked again
            if ((suite.isAvailable() == false) && (locked == false)) {
                lockClass();
                locked = true;
            }

            if (suite.isAvailable() == false) {
                String suffix = "";
                if (ClientAuthMode.isRestricted() || ClientAuthMode.isStrict()) {
                    suffix = STRINGS[9];
                }

                throw new IllegalArgumentException(STRINGS[8]
                        + cipherSuiteName + STRINGS[10] + suffix);
            }

            // add the cipher suite
            suites.add(suite);
        }
    }

    // construct a list of suites by parsing bytes
    CipherSuiteList(ByteInput byteInput) throws IOException {
        // read and sanity check the input
        byte[] cipherBytes = byteInput.readVector16();
        if ((cipherBytes.length & 1) != 0) {
            throw new SSLException(STRINGS[2]);
        }

        // array addressing assumes cipher specs are 16 bits long
        suites = new ArrayList<>(cipherBytes.length >> 1);
        for (int i = 0; i < cipherBytes.length; i += 2) {
            CipherSuite suite = CipherSuite.valueOf(cipherBytes[i],
                    cipherBytes[i + 1]);
            suites.add(suite);
        }
    }

    // unmasks a string stored in the class file
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // returns true if this list contains the given suite
    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    boolean hasEcSuite() {
        if (ecSupported == null) {
            boolean activeEc = false;
            for (CipherSuite suite : suites) {
                if (suite.keyExchange.isEC) {
                    activeEc = true;
                    break;
                }
            }
            ecSupported = activeEc;
        }
        return ecSupported.booleanValue();
    }

    // return an iterator over all CipherSuites in this list
    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    // return all CipherSuites in this list as a Collection object
    Collection<CipherSuite> asCollection() {
        return suites;
    }

    // return the size of this list
    int size() {
        return suites.size();
    }

    // return the names of all CipherSuites as a String[] array with the
    // same number of elements that this list contains
    synchronized String[] getNames() {
        if (names == null) {
            names = new String[suites.size()];
            int idx = 0;
            for (CipherSuite suite : suites) {
                names[idx++] = suite.name;
            }
        }
        return names.clone();
    }

    @Override
    public String toString() {
        return suites.toString();
    }

    // write the two-byte ids of all suites
    void write(HandshakeOutput output) throws IOException {
        byte[] buffer = new byte[suites.size() * 2];
        int idx = 0;
        for (CipherSuite suite : suites) {
            buffer[idx] = (byte) (suite.id >> 8);
            buffer[idx + 1] = (byte) (suite.id);
            idx += 2;
        }
        output.writeVector16(buffer);
    }

    synchronized static void lockClass() {
        // only acquires and releases the class lock
    }

    private static CipherSuiteList buildList(int requiredSecurityStrength) {
        ArrayList<CipherSuite> list = new ArrayList<CipherSuite>();
        for (CipherSuite suite : CipherSuite.allSuites()) {
            if (suite.enabled == false) {
                // only add if enabled
                continue;
            }

            if (suite.strength < requiredSecurityStrength) {
                continue;
            }

            if (suite.isAvailable() == false) {
                continue;
            }

            if (CipherSuite.isAllowed(suite)) {
                if (constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
                        suite.name, null)) {
                    // add the suite to the list
                    list.add(suite);
                }
            }
        }

        Collections.sort(list);

        return new CipherSuiteList(list);
    }

    // return a list of all usable CipherSuites
    synchronized static CipherSuiteList getDefaultSuites() {
        if (defaultSuites == null) {
            defaultSuites = buildList(1);
        }
        return defaultSuites;
    }

    synchronized static CipherSuiteList getStrongSuites() {
        if (strongSuites == null) {
            strongSuites = buildList(300);
        }
        return strongSuites;
    }

    // keeps only the suites selected by ClientAuthMode.mode, if it is set
    void reorder() {
        ArrayList<CipherSuite> copy = new ArrayList<>(suites);
        ArrayList<CipherSuite> reordered = new ArrayList<>();

        if (ClientAuthMode.mode != 0) {
            CipherSuite suite;
            int sharedIdx = -1;
            int extraIdx = -1;
            int firstIdx = -1;
            int spareIdx = -1;
            int length = 0;
            int index = 0;
            for (index = 0; index < copy.size(); index++) {
                suite = copy.get(index);
                if (suite.toString().equalsIgnoreCase(STRINGS[4])) {
                    sharedIdx = index;
                } else if (suite.toString().equalsIgnoreCase(STRINGS[3])) {
                    extraIdx = index;
                } else if (suite.toString().equalsIgnoreCase(STRINGS[5])) {
                    firstIdx = index;
                } else if (suite.toString().equalsIgnoreCase(STRINGS[6])) {
                    spareIdx = index;
                }
            }
            if (ClientAuthMode.mode == 1) {
                if (firstIdx != -1) {
                    suite = copy.get(firstIdx);
                    reordered.add(length++, suite);
                }
                if (sharedIdx != -1) {
                    suite = copy.get(sharedIdx);
                    reordered.add(length++, suite);
                }
            } else if (ClientAuthMode.mode == 2) {
                if (sharedIdx != -1) {
                    suite = copy.get(sharedIdx);
                    reordered.add(length++, suite);
                }
            }

            // perform reordering
            suites = reordered;
        }
    }
}
