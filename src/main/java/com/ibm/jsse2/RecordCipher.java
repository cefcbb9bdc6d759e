/*
 * Encrypts and decrypts record bodies in place in ByteBuffers. RecordLayer calls encrypt for the
 * explicit IV or nonce and then finishRecord; RecordProtocol calls decrypt and then removePadding.
 * A CBC cipher is initialized once and run with update, so its chain carries across records and
 * calls must follow record order. A GCM cipher is set up afresh for each record in startGcm and
 * finished with doFinal, which appends or checks a 16-byte tag.
 */
package com.ibm.jsse2;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

// The bulk cipher of one direction of a connection: none, CBC (an implicit IV
// before TLS 1.1, an explicit one after) or GCM (a four-byte implicit nonce part
// and the sequence number as the explicit part)
final class RecordCipher {

    private static final int TAG_LENGTH = 16;

    private final Cipher cipher;

    private final int mode;

    private final SecretKey key;

    private final byte[] fixedIv;

    private final boolean gcm;

    private final int explicitIvLength;

    private final ProtocolVersion protocolVersion;

    // the null cipher
    RecordCipher() {
        cipher = null;
        mode = 0;
        key = null;
        fixedIv = null;
        gcm = false;
        explicitIvLength = 0;
        protocolVersion = null;
    }

    // transformation is a CBC or GCM one with no padding (such as AES/CBC/NoPadding);
    // iv is the CBC initial IV or the GCM implicit nonce part
    RecordCipher(String transformation, SecretKey key, byte[] iv,
            ProtocolVersion protocolVersion, boolean encrypt) throws GeneralSecurityException {
        this.cipher = CryptoFactory.getCipher(transformation);
        this.mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        this.key = key;
        this.fixedIv = iv.clone();
        // The mode is chosen by the transformation text: only names containing "/GCM/" take the
        // GCM path, and any other runs as CBC.
        this.gcm = transformation.contains("/GCM/");
        this.protocolVersion = protocolVersion;
        if (gcm) {
            // The eight-byte explicit nonce follows the implicit part from iv, so a four-byte iv
            // makes a twelve-byte GCM IV.
            explicitIvLength = 8;
        } else {
            // the chain runs on from record to record
            cipher.init(mode, key, new IvParameterSpec(iv));
            // For example, AES from TLSv1.1 on sends a 16-byte explicit IV per record, while SSLv3
            // and TLSv1 send none.
            explicitIvLength = protocolVersion.value >= ProtocolVersion.EXPLICIT_IV_VERSION.value
                    ? cipher.getBlockSize() : 0;
        }
    }

    int getExplicitIvLength() {
        return explicitIvLength;
    }

    boolean isNull() {
        return cipher == null;
    }

    boolean hasExplicitIv() {
        return explicitIvLength > 0;
    }

    // GCM runs as a stream: no padding, and its nonce goes out unencrypted
    boolean isStreamCipher() {
        return gcm;
    }

    boolean isCBCMode() {
        return cipher != null && !gcm;
    }

    // the explicit IV or nonce that goes first in a record of length bytes;
    // GCM takes its nonce and additional data from the state here
    byte[] encrypt(CipherState state, byte type, int length) {
        // For GCM, the nonce is the first eight bytes of the header built for this type and
        // length, and the cipher is set up for the record here; for CBC, the explicit IV is fresh
        // random bytes.
        byte[] iv = new byte[explicitIvLength];
        if (gcm) {
            byte[] header = state.buildHeader(type, length);
            System.arraycopy(header, 0, iv, 0, iv.length);
            startGcm(header, iv);
        } else {
            CryptoFactory.getSecureRandom().nextBytes(iv);
        }
        return iv;
    }

    // encrypts bb from its position to its limit in place, padding a block
    // cipher first; the record may grow up to limit, bb ends at its end
    void finishRecord(ByteBuffer bb, int limit) {
        int start = bb.position();
        int length = bb.remaining();
        // Padding always adds at least one byte. With 16-byte blocks, 37 bytes get 11 bytes of
        // value 10 to make 48, and 32 bytes get a full block of sixteen 15s.
        int pad = gcm ? 0 : cipher.getBlockSize() - length % cipher.getBlockSize();
        // The check runs before any byte is read, so on overflow bb is left as it was.
        if (start + length + pad + (gcm ? TAG_LENGTH : 0) > limit) {
            throw new BufferOverflowException();
        }
        byte[] data = new byte[length + pad];
        bb.get(data, 0, length);
        Arrays.fill(data, length, data.length, (byte) (pad - 1));
        byte[] out;
        try {
            out = run(data);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
        // The output replaces the plaintext from start and the limit moves to its end: 48 bytes in
        // the CBC example, or the plaintext plus 16 tag bytes for GCM.
        bb.limit(start + out.length);
        bb.position(start);
        bb.put(out);
    }

    // decrypts bb from its position in place and returns the explicit IV or
    // nonce length; the plaintext follows them, up to the new limit
    int decrypt(CipherState state, byte type, ByteBuffer bb) throws BadPaddingException {
        int start = bb.position();
        int length = bb.remaining();
        if (gcm) {
            // A GCM record must hold at least the 8-byte nonce and the 16-byte tag, 24 bytes in
            // all; the header takes the plaintext length, so 100 record bytes give 76.
            if (length < explicitIvLength + TAG_LENGTH) {
                throw new BadPaddingException("Record too short: " + length);
            }
            byte[] nonce = new byte[explicitIvLength];
            bb.get(nonce);
            startGcm(state.buildHeader(type, length - explicitIvLength - TAG_LENGTH), nonce);
        } else if (length % cipher.getBlockSize() != 0
                || length < explicitIvLength + cipher.getBlockSize()) {
            // A CBC record must be whole blocks and at least one block beyond the explicit IV,
            // which means 32 bytes or more for AES from TLSv1.1 on.
            throw new BadPaddingException("Invalid record length: " + length);
        }
        byte[] data = new byte[bb.remaining()];
        bb.get(data);
        // For GCM, doFinal checks the tag and throws AEADBadTagException, a kind of
        // BadPaddingException, when it does not match.
        byte[] out = run(data);
        // CBC output includes the decrypted explicit IV block, so it goes back at start; GCM
        // output, with no nonce or tag, goes after the nonce. Either way the content begins
        // explicitIvLength bytes past start, which the caller skips using the returned value.
        int from = gcm ? start + explicitIvLength : start;
        bb.limit(from + out.length);
        bb.position(from);
        bb.put(out);
        bb.position(start);
        return explicitIvLength;
    }

    // drops the padding of a CBC record whose plaintext runs from bb's position
    void removePadding(ByteBuffer bb, int macLength) throws BadPaddingException {
        // GCM and the null cipher carry no padding, so bb is left alone.
        if (!isCBCMode()) {
            return;
        }
        int end = bb.limit();
        int pad = bb.get(end - 1) & 0xFF;
        // The last byte gives the pad length: with limit 64 and a last byte of 10, the content
        // ends at 53 and bytes 53 to 63 are padding.
        int contentEnd = end - pad - 1;
        // At least macLength bytes must remain before the padding, or the MAC cannot fit.
        if (contentEnd - bb.position() < macLength) {
            throw new BadPaddingException("Padding length invalid: " + pad);
        }
        if (protocolVersion.value < ProtocolVersion.TLS10.value) {
            // SSL 3.0 padding is at most a block, of any bytes
            if (pad >= cipher.getBlockSize()) {
                throw new BadPaddingException("Padding length invalid: " + pad);
            }
        } else {
            // From TLSv1 on, every padding byte, the length byte included, must equal the pad
            // length.
            for (int i = contentEnd; i < end; i++) {
                if ((bb.get(i) & 0xFF) != pad) {
                    throw new BadPaddingException("Invalid padding");
                }
            }
        }
        // Afterwards the limit is the end of the content plus the MAC.
        bb.limit(contentEnd);
    }

    private void startGcm(byte[] header, byte[] nonce) {
        byte[] iv = Arrays.copyOf(fixedIv, fixedIv.length + nonce.length);
        System.arraycopy(nonce, 0, iv, fixedIv.length, nonce.length);
        try {
            // Reinitializing for each record gives it its own IV, and the header becomes the
            // additional authenticated data, so the tag covers it too.
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH * 8, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        cipher.updateAAD(header);
    }

    private byte[] run(byte[] data) throws BadPaddingException {
        try {
            // CBC uses update, so the cipher keeps its last block as the IV of the next record.
            return gcm ? cipher.doFinal(data) : cipher.update(data);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }
}
