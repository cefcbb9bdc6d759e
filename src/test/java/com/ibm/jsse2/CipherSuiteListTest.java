package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class CipherSuiteListTest {

    private static final String[] NAMES = { "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_128_CBC_SHA" };

    private static byte[] encode(CipherSuiteList list) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        list.write(new HandshakeOutput(bytes));
        return bytes.toByteArray();
    }

    @Test
    void namesToListToBytesAndBack() throws Exception {
        CipherSuiteList list = new CipherSuiteList(NAMES);
        byte[] encoded = encode(list);
        assertArrayEquals(new byte[] { 0, 6, 0x00, (byte) 0x9C, (byte) 0xC0, 0x30, 0x00, 0x2F }, encoded);

        CipherSuiteList parsed = new CipherSuiteList(new ByteInput(encoded));
        assertArrayEquals(NAMES, parsed.getNames());
        assertTrue(parsed.contains(CipherSuite.forName(NAMES[1])));
        assertTrue(parsed.hasEcSuite());
        assertFalse(new CipherSuiteList(new String[] { NAMES[0] }).hasEcSuite());
    }

    @Test
    void badNamesAndBytesAreRejected() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(new String[] { "TLS_NO_SUCH_SUITE" }));
        // known, but the JCE has no Camellia cipher
        assertThrows(IllegalArgumentException.class,
                () -> new CipherSuiteList(new String[] { "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA" }));
        assertThrows(SSLException.class, () -> new CipherSuiteList(new ByteInput(new byte[] { 0, 3, 0, 0x2F, 0 })));

        // an unknown id parses to an unavailable suite
        CipherSuiteList parsed = new CipherSuiteList(new ByteInput(new byte[] { 0, 2, (byte) 0xFE, (byte) 0xED }));
        CipherSuite unknown = parsed.iterator().next();
        assertFalse(unknown.isAvailable());
        assertEquals(0xFEED, unknown.id);
    }

    @Test
    void defaultAndStrongListsKeepOnlyUsableSuitesInPreferenceOrder() {
        List<CipherSuite> defaults = new ArrayList<>(CipherSuiteList.getDefaultSuites().asCollection());
        List<String> names = List.of(CipherSuiteList.getDefaultSuites().getNames());
        assertTrue(names.contains("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"));
        assertTrue(names.contains("TLS_RSA_WITH_AES_128_CBC_SHA"));
        // disabled by jdk.tls.disabledAlgorithms, not enabled, or not available
        assertFalse(names.contains("TLS_RSA_WITH_3DES_EDE_CBC_SHA"));
        assertFalse(names.contains("TLS_DH_anon_WITH_AES_128_CBC_SHA"));
        assertFalse(names.contains("TLS_RSA_WITH_NULL_SHA256"));
        assertFalse(names.contains("TLS_RSA_WITH_CAMELLIA_128_CBC_SHA"));
        List<CipherSuite> sorted = new ArrayList<>(defaults);
        sorted.sort(null);
        assertEquals(sorted, defaults);

        CipherSuiteList strong = CipherSuiteList.getStrongSuites();
        assertTrue(strong.contains(CipherSuite.forName("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384")));
        assertFalse(strong.contains(CipherSuite.forName("TLS_RSA_WITH_AES_256_GCM_SHA384")));
        assertTrue(defaults.containsAll(strong.asCollection()));

        // the property's "with" entries disable signature algorithms too
        DisabledAlgorithmConstraints constraints = new DisabledAlgorithmConstraints(null);
        assertFalse(constraints.permits(null, "MD5withRSA", null));
        assertTrue(constraints.permits(null, "SHA256withRSA", null));
    }
}
