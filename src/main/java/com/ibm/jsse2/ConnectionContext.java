/*
 * Ties the record streams of one connection to a single Transport and decides when outgoing
 * application data must be split.
 */
package com.ibm.jsse2;

// What the record streams of one connection share: the outlet to the peer
final class ConnectionContext {

    final Transport transport;

    ConnectionContext(Transport transport) {
        this.transport = transport;
    }

    // CBC records before TLS 1.1 chain their IV from the record before, so
    // application data goes first in a one-byte record (the 1/n-1 split)
    boolean isOneByteSplit(RecordCipher cipher, ProtocolVersion version) {
        // Both conditions must hold, so a cipher that is not CBC, or any version from
        // EXPLICIT_IV_VERSION on, writes records whole.
        return cipher.isCBCMode() && version.value < ProtocolVersion.EXPLICIT_IV_VERSION.value;
    }
}
