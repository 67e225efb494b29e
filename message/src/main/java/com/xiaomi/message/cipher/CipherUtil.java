/*
 * Encrypts bytes with RC4 through the JCE. Any failure, such as a missing algorithm or an unusable
 * key, is rethrown as IllegalArgumentException wrapping the cause.
 */
package com.xiaomi.message.cipher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
    /**
     * RC4 of data under key.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
            return rc4.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
