/*
 * Builds the premaster-secret part of a ClientKeyExchange handshake message. When sending, it
 * generates a 48-byte premaster secret and wraps it with the given public key. When receiving, it
 * reads the encrypted bytes and decrypts them with the private key. Key generators and ciphers
 * come from CryptoFactory, and a failure with the primary choice is retried with its alternate
 * one. On receipt, selectPremaster checks the decrypted bytes for length and version and
 * substitutes random bytes when a check fails, and generatePremaster turns the chosen bytes into a
 * SecretKey. The protocolVersion field set during construction decides whether getBodyLength and
 * writeBody use a two-byte length prefix.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

/**
 * RSA 公钥加密的预主密钥 
 */
final class RsaPremasterSecret extends HandshakeMessage {

    //协议版本
    private ProtocolVersion protocolVersion;

    //预主密钥（pre-master secret）
    SecretKey premasterSecret;

    //RSA 公钥加密后的预主密钥
    private byte[] encryptedPremaster;

    //构造方法
    RsaPremasterSecret(ProtocolVersion currentVersion,
                       ProtocolVersion maxVersion, SecureRandom generator,
                       PublicKey publicKey) throws IOException {
        // 检查公钥算法
        if (!publicKey.getAlgorithm().equals(strings[0x13])) {
            // A key whose algorithm name differs from the expected table entry is refused before
            // any key material is made; this comparison is case-sensitive, unlike the private-key
            // check in the receiving constructor.
            throw new SSLKeyException(strings[0x0d]);
        }

        // This version, not maxVersion, later decides whether writeBody adds the two-byte length
        // prefix.
        this.protocolVersion = currentVersion;

        //获取主版本号和次版本号
        byte major = maxVersion.major;
        // The version bytes embedded in the secret come from maxVersion, which is what
        // selectPremaster on the receiving side compares against.
        byte minor = maxVersion.minor;
        
        //按协议版本选择密钥生成算法
        String protocol = (currentVersion.value >= ProtocolVersion.TLS12.value ?
                                strings[0x09] : strings[0x0A]);
        KeyGenerator kg;

        // Any runtime or security failure in this block, in generating or in wrapping, drops into
        // the fallback below, which keeps a secret already generated and redoes only the missing
        // steps.
        try {
            //选择某种秘钥(kg)，随机生成一个秘钥
            if (currentVersion.value == ProtocolVersion.SSL30.value) {
                // ssl3
                kg = CryptoFactory.getAlternateKeyGenerator(protocol);
            } else {
                // TLS
                kg = CryptoFactory.getKeyGenerator(protocol);
            }
            // Here the spec carries only the version bytes, so the generator supplies the rest of
            // the secret from the given random source.
            kg.init(new TlsRsaPremasterSecretParameterSpec(major, minor),
                                                                generator);
            premasterSecret = kg.generateKey();

            //选择加密器
            Cipher cipher = CryptoFactory.getCipher(strings[0x12]);
            // WRAP_MODE lets the cipher encrypt the SecretKey object directly through wrap.
            cipher.init(Cipher.WRAP_MODE, publicKey, generator);
            if ((debug != null) && Debug.isOn(strings[0x0f])) {
                System.out.println(strings[0x0b] + cipher.getProvider());
            }
            encryptedPremaster = cipher.wrap(premasterSecret);
        } catch (RuntimeException | GeneralSecurityException e) {
            try {
                //如果秘钥为空
                if (premasterSecret == null) {
                    if ((debug != null) && Debug.isOn(strings[0x15])) {
                        System.out.println(strings[0x0e]);
                    }
                    // Reached only when the primary generator failed; the alternate one gets the
                    // same version bytes and random source.
                    kg = CryptoFactory.getAlternateKeyGenerator(protocol);
                    kg.init(new TlsRsaPremasterSecretParameterSpec(major,
                                                            minor), generator);
                    premasterSecret = kg.generateKey();
                }
                
                //选择加密器
                if ((debug != null) && Debug.isOn(strings[0x07])) {
                    System.out.println(strings[0x10]);
                }
                // Wrapping is always redone with the alternate cipher, even when only key
                // generation had failed, so on this path the secret is never wrapped by the
                // primary cipher.
                Cipher cipher = CryptoFactory.getAlternateCipher(strings[0x11]);
                cipher.init(Cipher.WRAP_MODE, publicKey, generator);
                if ((debug != null) && Debug.isOn(strings[0x0c])) {
                    System.out.println(strings[0x08] + cipher.getProvider());
                }
                encryptedPremaster = cipher.wrap(premasterSecret);
            } catch (Exception nsae) {
                // The thrown exception carries the first failure e as its cause; the fallback's
                // own exception nsae is dropped.
                throw (SSLKeyException)new SSLKeyException
                                    (strings[0x14]).initCause(e);
            }
        }
    }

    //构造方法，组装RSA 预主密钥
    RsaPremasterSecret(ProtocolVersion currentVersion,
            ProtocolVersion maxVersion, SecureRandom generator,
            ByteInput input, int messageSize,
            PrivateKey privateKey) throws IOException {

        //检查私钥算法
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[0x1b])) {
            // Unlike the sending side, the algorithm name is compared ignoring case.
            throw new SSLKeyException(strings[0x16]);
        }

        //获得加密后的密钥
        if (currentVersion.value >= ProtocolVersion.TLS10.value) {
            // From TLS 1.0 on, the ciphertext arrives as a vector with a two-byte length prefix;
            // before that it is sent bare, so all messageSize bytes are taken as ciphertext.
            encryptedPremaster = input.readVector16();
        } else {
            encryptedPremaster = new byte[messageSize];
            if (input.read(encryptedPremaster) != messageSize) {
                // A short read means the message ended early, which is a protocol error.
                throw new SSLProtocolException(strings[0x1a]);
            }
        }

        // If padding is bad, encoded stays null and failover is set; selectPremaster treats either
        // as a decryption failure.
        byte[] encoded = null;
        Exception failover = null;

        try {
            Cipher cipher1 = CryptoFactory.getCipher(strings[0x18]);
            cipher1.init(Cipher.DECRYPT_MODE, privateKey);
            if ((debug != null) && Debug.isOn(strings[0x1d])) {
                System.out.println(strings[0x19] + cipher1.getProvider());
            }
            encoded = cipher1.doFinal(encryptedPremaster);
        } catch (BadPaddingException bpe) {
            // A padding error is not thrown here; it is passed to selectPremaster, which goes on
            // with a random secret, so no error is raised at this point.
            failover = bpe;
        } catch (IllegalBlockSizeException ibse) {
            // A ciphertext of the wrong size for the key is rejected outright as a protocol error.
            throw new SSLProtocolException(strings[0x17]);
        } catch (Exception e) {
            if ((debug != null) && Debug.isOn(strings[0x1f])) {
                System.out.println(strings[0x1e]);
                e.printStackTrace(System.out);
            }
            // Other failures, such as a missing provider, are raised as unchecked internal errors
            // rather than treated as bad input.
            throw new RuntimeException(strings[0x1c], e);
        }

        this.premasterSecret = selectPremaster(currentVersion, maxVersion,
                                                generator, encoded, failover);
    }


    private SecretKey selectPremaster(ProtocolVersion currentVersion,
            ProtocolVersion maxVersion, SecureRandom generator,
            byte[] encoded,    final Exception failover) {

        // protocolVersion starts as maxVersion and becomes currentVersion only in the
        // tolerated-mismatch branch below.
        this.protocolVersion = maxVersion;

        if (generator == null) {
            generator = CryptoFactory.getSecureRandom();
        }

        //预主密钥的一个随机副本48个字节
        byte[] replacer = new byte[48];
        // The 48 random bytes are drawn before any check, on every path, whether or not the
        // decrypted bytes pass.
        generator.nextBytes(replacer);

        /*
         * 解密失败时，用随机替代值生成预主密钥
         */
        if (failover != null || encoded == null) {

            if ((debug != null) && (Debug.isOn(strings[0x01])) &&
                                (failover != null)) {
                System.out.println(strings[0x00]);
                failover.printStackTrace(System.out);
            }

            // Decryption failed, so the secret is built from the random bytes.
            return generatePremaster(maxVersion, replacer, generator);
        }

        //密钥的长度
        if (encoded.length != 48) {
            if (debug != null && Debug.isOn(strings[0x06])) {
                System.out.println(strings[0x05] + encoded.length);
            }
            // A plaintext of any other length, for example 47 bytes, is replaced by the random
            // bytes rather than rejected.
            return generatePremaster(maxVersion, replacer, generator);
        }

        // The first two bytes must repeat maxVersion's major and minor; with maxVersion TLS 1.0
        // (bytes 3,1), a plaintext starting 3,1 passes through unchanged.
        if ((maxVersion.major != encoded[0])
                || (maxVersion.minor != encoded[1])) {

            //前2字节的版本号与客户端版本不一致
            if (maxVersion.value > ProtocolVersion.TLS10.value ||
                (currentVersion.major != encoded[0]) ||
                (currentVersion.minor != encoded[1])) {
                if (debug != null && Debug.isOn(strings[0x04])) {
                    System.out.println(strings[0x02] + maxVersion +
                        strings[0x03] +
                        ProtocolVersion.valueOf(encoded[0], encoded[1]));
                }
                // A mismatch is tolerated only when maxVersion is at most TLS 1.0 and the bytes
                // equal currentVersion; otherwise the random bytes replace the plaintext, so
                // maxVersion TLS 1.2 with bytes 3,1 is always replaced.
                encoded = replacer;
            } else {
                // Example: maxVersion TLS 1.0, currentVersion SSL 3.0 and bytes 3,0 are accepted,
                // and the message then counts as SSL 3.0, so writeBody drops the length prefix.
                this.protocolVersion = currentVersion;
            }
        }
        // maxVersion, not the possibly lowered protocolVersion, is passed on, so the key spec
        // always carries maxVersion.
        return generatePremaster(maxVersion, encoded, generator);
    }

    
    /**
     * 生产预主密钥(pre-master secret)
     *
     * @param protocolVersion 协议版本
     * @param encoded         预主密钥字节
     * @param generator       密钥随机数
     * @return 密钥
     */
    static SecretKey generatePremaster(ProtocolVersion protocolVersion,
                                       byte[] encoded,
                                       SecureRandom generator) {

        //调试模式下打印
        if ((debug != null) && (Debug.isOn(strings[0x29]))) {
            System.out.println(strings[0x21]);
        }

        //按协议版本选择算法
        String protocol = (protocolVersion.value >= ProtocolVersion.TLS12.value ?
                                strings[0x27] : strings[0x23]);

        try {
            KeyGenerator kg;
            // SSL 3.0 goes straight to the alternate generator; other versions try the primary one
            // first.
            if (protocolVersion.value == ProtocolVersion.SSL30.value) {
                //SSL
                kg = CryptoFactory.getAlternateKeyGenerator(protocol);
            } else {
                //Provider根据请求的秘钥生产器来生产相对应的秘钥实例
                kg = CryptoFactory.getKeyGenerator(protocol);
            }

            //算法参数
            AlgorithmParameterSpec spec = new TlsRsaPremasterSecretParameterSpec
                    (protocolVersion.major, protocolVersion.minor, encoded);
            // Unlike the sending constructor, the spec here hands the chosen 48 bytes to the
            // generator along with the version.
            kg.init(spec, generator);
            return kg.generateKey();
        } catch (InvalidAlgorithmParameterException iape) {
            // An invalid-parameter failure is retried once with the alternate generator; if that
            // fails too, the original exception becomes the cause of the error.
            try {
                if ((debug != null) && (Debug.isOn(strings[0x24]))) {
                    System.out.println(strings[0x2c]);
                }
                KeyGenerator kg = CryptoFactory.getAlternateKeyGenerator(protocol);
                kg.init(new TlsRsaPremasterSecretParameterSpec
                        (protocolVersion.major, protocolVersion.minor, encoded),
                                                        generator);
                return kg.generateKey();
            } catch (Exception nsae) {
                if ((debug != null) && Debug.isOn(strings[0x2b])) {
                    System.out.println(strings[0x25]);
                    iape.printStackTrace(System.out);
                }
                throw new RuntimeException(strings[0x2a], iape);
            }
        } catch (NoSuchAlgorithmException nsae) {
            if ((debug != null) && Debug.isOn(strings[0x28])) {
                System.out.println(strings[0x26]);
                nsae.printStackTrace(System.out);
            }
            // A missing algorithm is not retried and ends as an unchecked exception.
            throw new RuntimeException(strings[0x22], nsae);
        }
    }

    @Override
    int getType() {
        return CLIENT_KEY_EXCHANGE;
    }

    @Override
    int getBodyLength() {
        // Example: a 256-byte ciphertext gives a body of 258 bytes for TLS 1.0 and later and 256
        // bytes before that, matching writeBody.
        return (protocolVersion.value >= ProtocolVersion.TLS10.value ?
                2 : 0) + encryptedPremaster.length;
    }

    @Override
    void writeBody(HandshakeOutput s) throws IOException {
        // This must use the same version test as getBodyLength, or the declared length and the
        // written bytes disagree.
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            s.writeVector16(encryptedPremaster);
        } else {
            s.write(encryptedPremaster);
        }
    }

    @Override
    void print(PrintStream out) throws IOException {
        // Only the version is printed, never the secret or the ciphertext.
        out.println(strings[0x20] + protocolVersion);
    }


    /**
     * Text table read through the hexadecimal indexes above; the static block fills it once when
     * the class loads.
     */
    private static final String[] strings;

    // 解密字符串表
    static {
        String[] encodedStrings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        // The table holds 45 entries, one for each element of encodedStrings.
        String[] table = new String[0x2d];
        for (int index = 0; index < encodedStrings.length; index++) {
            char[] chars = encodedStrings[index].toCharArray();
            int counter = 0;
            while (counter < chars.length) {
                int key;
                switch (counter % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 31;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 122;
                        break;
                    default:
                        key = 24;
                        break;
                }
                // Each char is XORed with one of five keys chosen by its position mod 5, so
                // position 7 uses the key for case 2.
                chars[counter] = (char) (chars[counter] ^ key);
                counter++;
            }
            // Interned, so equal texts share one String instance.
            table[index] = new String(chars).intern();
        }
        strings = table;
    }
}
