/*
 * Checks the shared EncryptHelper instance. An AES round trip must change the bytes and then
 * restore them. The wrapped secret, once opened with the private half of a freshly generated RSA
 * pair, must equal the helper's secret key. Wrapping twice for the same public key must give the
 * same string.
 */
package com.mi.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies android.util.Base64, whose framework version cannot run in a plain JVM unit
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptHelperTest {

    @Test
    public void encryptsWithOneSecretWrappedByTheServerKey() throws Exception {
        EncryptHelper helper = EncryptHelper.getInstance();
        byte[] plain = "{\"hello\":\"world\"}".getBytes("UTF-8");
        byte[] cipherText = helper.encrypt(plain);
        assertFalse(Arrays.equals(plain, cipherText));
        assertArrayEquals(plain, helper.decrypt(cipherText));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        String wrapped = helper.getEncryptedAESKey(publicKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        assertArrayEquals(helper.getAESSecretKey(), cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)));
        // PKCS#1 v1.5 padding is random, so a fresh encryption would give a different string;
        // equality here requires the helper not to encrypt again for the same key.
        assertEquals(wrapped, helper.getEncryptedAESKey(publicKey));
    }
}
