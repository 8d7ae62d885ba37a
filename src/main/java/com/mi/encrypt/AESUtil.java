/*
 * Wraps the JDK Cipher for AES in CBC mode with PKCS5 padding. encrypt and decrypt differ only in
 * the mode they pass to doFinal, and a new Cipher is created for each call.
 */
package com.mi.encrypt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding加解密
 */
public class AESUtil {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int SECRET_KEY_LENGTH = 32;

    /**
     * 生成32字节的AES Secret key，前16字节作为key，后16字节作为iv
     */
    public static byte[] generateSecretKey() {
        byte[] secretKey = new byte[SECRET_KEY_LENGTH];
        // A fresh SecureRandom fills all 32 bytes.
        new SecureRandom().nextBytes(secretKey);
        return secretKey;
    }

    public static byte[] encrypt(byte[] bytes, byte[] key, byte[] iv) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, bytes, key, iv);
    }

    public static byte[] decrypt(byte[] bytes, byte[] key, byte[] iv) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, bytes, key, iv);
    }

    private static byte[] doFinal(int mode, byte[] bytes, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key length selects AES-128, AES-192 or AES-256 (16, 24 or 32 bytes), and the IV must
        // be 16 bytes; any other length makes init throw. With PKCS5 padding, 5 plain bytes become
        // 16 cipher bytes and 16 plain bytes become 32.
        cipher.init(mode, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(iv));
        return cipher.doFinal(bytes);
    }
}
