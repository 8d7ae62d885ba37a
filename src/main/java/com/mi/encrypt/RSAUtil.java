/*
 * Encrypts with an RSA public key under PKCS#1 v1.5 padding; a 2048-bit key accepts at most 245
 * input bytes and yields 256.
 */
package com.mi.encrypt;

import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding公钥加密
 */
public class RSAUtil {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static byte[] encrypt(byte[] bytes, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(bytes);
    }
}
