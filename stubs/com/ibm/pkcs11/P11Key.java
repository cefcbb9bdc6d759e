// Stands in for a key held on a PKCS#11 device (outside code). No device is
// here: the key's bytes are kept in memory, and rm() removes them. Written from
// its one caller, com.ibm.jsse2.MAC.destroyKey.
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private byte[] value;

    public P11Key(String algorithm, byte[] value) {
        this.algorithm = algorithm;
        this.value = value.clone();
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return value == null ? null : "RAW";
    }

    // null once the key is removed
    @Override
    public byte[] getEncoded() {
        return value == null ? null : value.clone();
    }

    // removes the key from the device
    public void rm() {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
            value = null;
        }
    }
}
