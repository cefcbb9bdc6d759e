/*
 * Parses, checks and holds sorted sets of SSL/TLS protocol versions. A name array goes through
 * parseProtocols: expandNames turns keywords into version names and applies the SSL 3.0 switch,
 * then toProtocols enforces the versions the security mode allows. The constructor sorts the
 * result and records its ends. The static initializer reads a system property into the
 * supported-name list, then builds the default, full and filtered sets for the current security
 * mode. Any error found while reading the property is kept in initError and rethrown by every
 * later constructor call.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolList {
    /**
     * Sorted ascending by the constructor; getProtocols hands out this same list, so a caller that
     * changes it also changes what containsProtocol, floorProtocol and getNames see.
     */
    private final ArrayList<ProtocolVersion> protocols;

    final ProtocolVersion lowest;

    final ProtocolVersion highest;

    /**
     * Always the same object as lowest, because both are read from index 0 after sorting.
     */
    final ProtocolVersion first;

    static final Debug debug;

    /**
     * Set to true whenever the property is non-empty, even if some of its entries fail validation.
     */
    private static boolean enabled;

    /**
     * Supported names, taken from the property or else from the security-mode default;
     * filterSupported matches against it with case-sensitive contains.
     */
    private static ArrayList<String> names;

    /**
     * Once set, it is never cleared, so every later ProtocolList construction fails with this same
     * exception instance.
     */
    private static IllegalArgumentException initError;

    /**
     * Built once in the static initializer; in the default mode fullSet and defaultSet are the
     * same object.
     */
    private static ProtocolList defaultSet, fullSet, filteredSet;

    ProtocolList(String[] protocolNames) {
        this(parseProtocols(protocolNames));
    }

    ProtocolList(ArrayList<ProtocolVersion> protocols) {
        // Checked before anything else, so a bad property value also blocks the static
        // initializer's own set construction.
        if (initError != null) {
            throw initError;
        }

        this.protocols = protocols;

        // Only a list made of nothing but PSEUDO is rejected; PSEUDO next to real versions passes.
        if (this.protocols.size() == 1 && this.protocols.contains(ProtocolVersion.PSEUDO)) {
            throw new IllegalArgumentException(strings[1]);
        }

        // An empty list is allowed, for example when every entry is the keyword that adds nothing,
        // and then all three ends read NONE.
        if (this.protocols.size() == 0) {
            lowest = ProtocolVersion.NONE;
            highest = ProtocolVersion.NONE;
            first = ProtocolVersion.NONE;
        } else {
            // Sorting uses ProtocolVersion's natural order, and floorProtocol depends on the list
            // being in this order.
            Collections.sort(this.protocols);
            lowest = this.protocols.get(0);
            highest = this.protocols.get(this.protocols.size() - 1);
            first = this.protocols.get(0);
        }
    }

    // Expands the given names into protocol names; unknown names are rejected
    private static ArrayList<String> expandNames(String[] list) {
        ArrayList<String> ls = new ArrayList<String>();
        boolean allVersions = false;

        // First pass only decides whether all four versions are wanted; null entries are rejected
        // here, before the second pass could dereference them.
        for (int i = 0; i < list.length; i++) {
            String s = list[i];
            if (s == null) {
                throw new IllegalArgumentException(strings[14]);
            }
            if (s.equalsIgnoreCase(strings[3])) {
                allVersions = true;
            }
            if (s.equalsIgnoreCase(strings[10])
                    || s.equalsIgnoreCase(strings[6]) 
                    || s.equalsIgnoreCase(strings[9])) {
                // These three keywords widen to all versions only when the provider's
                // expandTlsNames switch is on.
                if (IBMJSSEProvider2.expandTlsNames) {
                    allVersions = true;
                }
            }
        }

        // Added in ascending order, skipping any name already present, so later matches in the
        // second pass add no duplicates.
        if (allVersions) {
            if (!ls.contains(ProtocolVersion.SSL30.name)) {
                ls.add(ProtocolVersion.SSL30.name);
            }
            if (!ls.contains(ProtocolVersion.TLS10.name)) {
                ls.add(ProtocolVersion.TLS10.name);
            }
            if (!ls.contains(ProtocolVersion.TLS11.name)) {
                ls.add(ProtocolVersion.TLS11.name);
            }
            if (!ls.contains(ProtocolVersion.TLS12.name)) {
                ls.add(ProtocolVersion.TLS12.name);
            }
        }

        // Second pass: each entry must match one of these cases or the whole call fails, even if
        // the first pass already accepted it as a keyword.
        for (int i = 0; i < list.length; i++) {
            String s = list[i];

            // Exact version names are added in the caller's spelling, while the check is
            // case-insensitive.
            if (s.equalsIgnoreCase(ProtocolVersion.SSL30.name)) {
                if (!ls.contains(s)) {
                    ls.add(s);
                }
            } else if (s.equalsIgnoreCase(ProtocolVersion.TLS10.name)) {
                if (!ls.contains(s)) {
                    ls.add(s);
                }
            } else if (s.equalsIgnoreCase(ProtocolVersion.TLS11.name)) {
                if (!ls.contains(s)) {
                    ls.add(s);
                }
            } else if (s.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!ls.contains(s)) {
                    ls.add(s);
                }
            } else if (s.equalsIgnoreCase(strings[2])) {
                if (!ls.contains(ProtocolVersion.TLS10.name)) {
                    ls.add(ProtocolVersion.TLS10.name);
                }
            } else if (s.equalsIgnoreCase(strings[8])) {
                if (!ls.contains(ProtocolVersion.SSL30.name)) {
                    ls.add(ProtocolVersion.SSL30.name);
                }
                if (!ls.contains(ProtocolVersion.TLS10.name)) {
                    ls.add(ProtocolVersion.TLS10.name);
                }
            } else if (s.equalsIgnoreCase(strings[7])) {
                if (!ls.contains(ProtocolVersion.SSL30.name)) {
                    ls.add(ProtocolVersion.SSL30.name);
                }
                if (!ls.contains(ProtocolVersion.TLS10.name)) {
                    ls.add(ProtocolVersion.TLS10.name);
                }
                if (!ls.contains(ProtocolVersion.TLS11.name)) {
                    ls.add(ProtocolVersion.TLS11.name);
                }
                if (!ls.contains(ProtocolVersion.TLS12.name)) {
                    ls.add(ProtocolVersion.TLS12.name);
                }
            } else if (s.equalsIgnoreCase(strings[4])) {
                // accepted, adds nothing
            } else {
                // The offending entry is put at the front of the message.
                throw new IllegalArgumentException(s + strings[12]);
            }
        }

        // SSL 3.0 is dropped when the provider disables it
        if (ls.contains(ProtocolVersion.SSL30.name)) {
            if (IBMJSSEProvider2.disableSsl30) {
                if ((debug != null) && Debug.isOn(strings[5])) {
                    System.out
                            .println(strings[11]);
                }
                // Example: input holding only the SSL 3.0 name with disableSsl30 on gives [SSL30],
                // removal leaves it empty, and the call throws instead of returning an empty list.
                boolean removed = ls.remove(ProtocolVersion.SSL30.name);
                if (ls.size() == 0 && removed) {
                    throw new IllegalArgumentException(strings[13]);
                }
            }
        }

        return ls;
    }

    /* Converts the list of names into ProtocolVersion objects. */
    private static ArrayList<ProtocolVersion> toProtocols(ArrayList<String> ls) {
        ArrayList<ProtocolVersion> as = new ArrayList<ProtocolVersion>();
        for (int i = 0; i < ls.size(); i++) {
            String s = ls.get(i);

            if (s == null) {
                throw new IllegalArgumentException(strings[16]);
            }
            // Modes are tested in this order, so restricted mode wins over strictness, and
            // strictness wins over level; each check uses case-sensitive equals.
            if (SecurityMode.isRestricted()) {
                if (!s.equals(ProtocolVersion.TLS10.name)) {
                    throw new IllegalArgumentException(strings[17]);
                }
            } else if (SecurityMode.getStrictness() != 0) {
                if (!s.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[19]);
                }
            } else if (SecurityMode.getLevel() == 1) {
                if (!s.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[20]);
                }
            } else if (SecurityMode.getLevel() == 2) {
                // Level 2 admits the three TLS versions and so rejects SSL 3.0.
                if (!(s.equals(ProtocolVersion.TLS10.name) || s.equals(ProtocolVersion.TLS11.name) || s
                        .equals(ProtocolVersion.TLS12.name))) {
                    throw new IllegalArgumentException(strings[18]);
                }
            }

            // Every surviving name must be one of the four versions; the conversion goes through
            // ProtocolVersion.valueOf.
            if (s.equalsIgnoreCase(ProtocolVersion.SSL30.name)
                    || s.equalsIgnoreCase(ProtocolVersion.TLS10.name)
                    || s.equalsIgnoreCase(ProtocolVersion.TLS11.name)
                    || s.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!as.contains(s)) {
                    as.add(ProtocolVersion.valueOf(s));
                }
            } else {
                throw new IllegalArgumentException(s + strings[15]);
            }
        }
        return as;
    }

    private static ArrayList<ProtocolVersion> parseProtocols(String[] list) {
        // A null array, including the null filterSupported returns when nothing matches, is
        // rejected here.
        if (list == null) {
            throw new IllegalArgumentException(strings[0]);
        }
        ArrayList<String> ls = expandNames(list);
        ArrayList<ProtocolVersion> as = toProtocols(ls);
        return as;
    }

    boolean containsProtocol(ProtocolVersion s) {
        // PSEUDO never reports as contained, whatever the list holds.
        if (s == ProtocolVersion.PSEUDO) {
            // never reported as contained
            return false;
        }
        return protocols.contains(s);
    }

    Collection<ProtocolVersion> getProtocols() {
        return protocols;
    }

    // Get the highest protocol that is less than or equal to max
    ProtocolVersion floorProtocol(ProtocolVersion max) {
        ProtocolVersion s = null;
        for (ProtocolVersion ss : protocols) {
            if (ss.value > max.value) {
                break;
            }
            s = ss;
        }
        return s;
    }

    synchronized String[] getNames() {
        Vector<String> v = new Vector<String>();

        for (ProtocolVersion s : protocols) {
            // Only these four values map to names; any other value, such as that of PSEUDO, is
            // left out of the result.
            switch (s.value) {
            case 768:
                v.add(ProtocolVersion.SSL30.name);
                break;

            case 769:
                v.add(ProtocolVersion.TLS10.name);
                break;

            case 770:
                v.add(ProtocolVersion.TLS11.name);
                break;

            case 771:
                v.add(ProtocolVersion.TLS12.name);
                break;
            }
        }

        return v.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return protocols.toString();
    }

    static ProtocolList select(boolean full) {
        return full ? fullSet : filteredSet;
    }

    public boolean sameProtocols(ProtocolList r) {
        // Containment both ways compares the lists as sets, ignoring order and repeats.
        return protocols.containsAll(r.protocols) && r.protocols.containsAll(protocols);
    }

    static boolean isCompatible(ProtocolList r, boolean full) {
        boolean result;

        if (full) {
            // Compares r with the mode's full or filtered set built at class load.
            result = fullSet.sameProtocols(r);
        } else {
            result = filteredSet.sameProtocols(r);
        }

        return result;
    }

    static ProtocolList getDefaultSet() {
        return defaultSet;
    }

    static boolean isPreferred() {
        // True only when the protocol property was given with content.
        return enabled;
    }

    public static String[] filterSupported(String[] supported) {
        // Keeps the input entries found in names, in the input's order; a null input array is not
        // checked.
        ArrayList<String> ls = new ArrayList<String>();

        for (String string : supported) {
            if (names.contains(string)) {
                ls.add(string);
            }
        }

        // Returns null rather than an empty array, so passing the result to a constructor fails in
        // parseProtocols.
        if (ls.size() == 0) {
            if ((debug != null) && Debug.isOn(strings[21])) {
                System.out.println(strings[22]);
            }
            return null;
        }

        String[] s = new String[ls.size()];

        for (int i = 0; i < s.length; i++) {
            s[i] = ls.get(i);
        }

        return s;
    }

    // Constants are stored XOR-encoded and decoded when the class loads
    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        // Only one-character strings get this extra XOR before decode runs.
        if (cs.length == 1) {
            cs[0] ^= 0xe;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // Each char is XORed with a key that cycles through five values by position (i mod 5); the
        // result is interned so equal strings share one instance.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 88;
                break;
            case 1:
                key = 72;
                break;
            case 2:
                key = 59;
                break;
            case 3:
                key = 25;
                break;
            default:
                key = 14;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    private static final String[] strings;
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // The table must be filled before the set construction below, since the constructor,
        // expandNames and toProtocols all read from it.
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(prepare(encoded[n]));
        }

        debug = Debug.getInstance(decode(prepare("")));
        enabled = false;
        names = new ArrayList<String>();
        // These static fields have no initializers, so the values set here are the ones the rest
        // of the class sees.
        initError = null;

        // Read inside doPrivileged so the property can be read even when the calling code lacks
        // that permission.
        String value = AccessController.doPrivileged(new GetPropertyAction(strings[24]));

        if (debug != null && Debug.isOn(decode(prepare("")))) {
            System.out.println(decode(prepare("")) + value);
        }

        if (value != null && value.length() != 0) {
            // One pair of surrounding double quotes is removed before splitting.
            if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                value = value.substring(1, value.length() - 1);
            }
            String[] entries = value.split("");
            for (int i = 0; i < entries.length; i++) {
                entries[i] = entries[i].trim();
                try {
                    // Entries are only checked here; if several are invalid, initError holds the
                    // last one, and valid entries are still added.
                    ProtocolVersion.valueOf(entries[i]);
                    names.add(entries[i]);
                } catch (IllegalArgumentException e) {
                    initError = new IllegalArgumentException(strings[23] + entries[i] + strings[27], e);
                }
            }

            // In restricted mode, a PSEUDO or SSL 3.0 entry makes initError hold an error naming
            // that entry.
            if (initError == null && SecurityMode.isRestricted()) {
                for (String name : names) {
                    if (ProtocolVersion.PSEUDO.name.equals(name) || ProtocolVersion.SSL30.name.equals(name)) {
                        initError = new IllegalArgumentException(strings[26] + name + strings[25]);
                    }
                }
            }
            enabled = true;
        } else {
            // With no property, restricted mode supports only TLS 1.0 and other modes support all
            // four versions.
            if (SecurityMode.isRestricted()) {
                names.add(ProtocolVersion.TLS10.name);
            } else {
                names.add(ProtocolVersion.SSL30.name);
                names.add(ProtocolVersion.TLS10.name);
                names.add(ProtocolVersion.TLS11.name);
                names.add(ProtocolVersion.TLS12.name);
            }
        }

        // Same order of precedence as toProtocols, so each set passes the mode checks it will be
        // parsed under. The filtered set goes through filterSupported, so a property that excludes
        // every allowed version makes this initializer throw.
        if (SecurityMode.isRestricted()) {
            defaultSet = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            fullSet = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            filteredSet = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name }));
        } else if (SecurityMode.getLevel() == 1 || SecurityMode.getStrictness() != 0) {
            defaultSet = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            fullSet = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            filteredSet = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS12.name }));
        } else if (SecurityMode.getLevel() == 2) {
            defaultSet = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            fullSet = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            filteredSet = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
        } else {
            defaultSet = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            fullSet = defaultSet;
            filteredSet = new ProtocolList(filterSupported(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
        }

        if (debug != null && Debug.isOn(decode(prepare("")))) {
            System.out.println(decode(prepare("")) + fullSet);
            System.out.println(decode(prepare("")) + fullSet);
            System.out.println(decode(prepare("")) + filteredSet);
        }
    }
}
