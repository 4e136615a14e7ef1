/*
 * Encrypts and decrypts whole byte arrays with AES under one fixed key held in the class. Both
 * directions go through apply, which builds a new Cipher on every call and maps any failure to
 * null after logging.
 */
package app.net;

import app.util.LogUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The key of stored settings, the config endpoint's body and the device token.
     */
    public static final SecretKeySpec key = new SecretKeySpec("s7Jx9nOa6PmF4zBj".getBytes(), "AES");

    public static byte[] encrypt(byte[] data) {
        return apply(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Returns null for data that was not encrypted under this key.
     */
    public static byte[] decryptDefault(byte[] data) {
        return apply(Cipher.DECRYPT_MODE, data);
    }

    public static byte[] apply(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            // With PKCS5 padding the ciphertext is a multiple of 16 bytes, and bad padding on
            // decrypt lands in the catch.
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.error("AesCipher: ", e);
            return null;
        }
    }
}
