/*
 * Derives an AES key from a password with PBKDF2 (HMAC-SHA1) and wraps byte streams in AES/CBC
 * ciphers with PKCS7 padding. The constructor rejects a null or empty password, and each
 * encryptStream or decryptStream call builds a fresh Cipher through createCipher, deriving the key
 * again each time. Salt, iteration count, key size and IV are all constants, so a given password
 * always yields the same key and IV. Data written through encryptStream can therefore be read back
 * by decryptStream on any instance built with the same password.
 */
package com.vmware.o11n.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Password-based AES encryption class.
 */
public class PbeCipherFactory {

    private static final String SECRET_KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * The PBKDF2 round count; changing it, KEY_SIZE or SALT changes the derived key, so data
     * encrypted before the change no longer decrypts.
     */
    private static final int ITER_COUNT = 2048;
    /**
     * The key length in bits for PBEKeySpec; 128 gives a 16-byte AES-128 key.
     */
    private static final int KEY_SIZE = 128;
    private static final byte[] SALT = "SALT_PLACEHOLDER".getBytes();
    /**
     * Must stay 16 bytes, the AES block size, or cipher.init throws
     * InvalidAlgorithmParameterException, which surfaces as IOException.
     */
    private static byte[] IV = new byte[] { 0x23, 0x64, -84, -93, 0x44, 0x4d, 0x48, 0x69, 125, -76, 80, 0x6b, 0x11, 0x17, 0x11, 0x74 };

    private String password;


    public PbeCipherFactory(String password) {
        if (StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("The password cannot be null or empty");
        }
        this.password = password;
    }

    /**
     * mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     */
    private Cipher createCipher(int mode) throws IOException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
            // create key spec
            KeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITER_COUNT, KEY_SIZE);
            // generate the key
            SecretKey secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            // create cipher; only the BouncyCastle provider serves PKCS7Padding
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                // This registers the provider JVM-wide; the null check keeps repeated calls from
                // adding another instance.
                Security.addProvider(new BouncyCastleProvider());
            }
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            IvParameterSpec iv = new IvParameterSpec(IV);
            cipher.init(mode, secret, iv);
            // return the cipher
            return cipher;
        } catch (InvalidKeyException | InvalidKeySpecException
                | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            // Setup failures are rethrown as IOException so stream callers handle a single checked
            // type.
            throw new IOException(e);
        }
    }

    public InputStream decryptStream(InputStream in) throws IOException {
        return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE));
    }

    public OutputStream encryptStream(OutputStream out) throws IOException {
        // CipherOutputStream writes the final padded block only on close(), so the caller must
        // close the returned stream to get complete ciphertext.
        return new CipherOutputStream(out, createCipher(Cipher.ENCRYPT_MODE));
    }

}
