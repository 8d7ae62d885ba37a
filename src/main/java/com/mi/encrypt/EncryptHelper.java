/*
 * Keeps one process-wide AES key and IV, split from a random secret made once, for all encrypt and
 * decrypt calls. The secret is wrapped with a server's RSA public key on demand and the Base64
 * result is cached per key, so later requests to the same server skip RSA. A random key ID is
 * created together with the secret.
 */
package com.mi.encrypt;

import android.util.Base64;

import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>单例，所有连接都使用相同的AES key和iv。</p>
 * <p>用RSA公钥加密后的AES key按照RSA公钥缓存。</p>
 */
public class EncryptHelper {
    private static EncryptHelper sInstance;

    /**
     * Base64 without line breaks of the RSA-wrapped secret, keyed by public key equality; entries
     * are never removed.
     */
    private ConcurrentHashMap<RSAPublicKey, String> mEncryptedAESKeys = new ConcurrentHashMap<>();
    private byte[] mAESSecretKey;
    private byte[] mAESKey;
    private byte[] mAESIV;
    private String mAESKeyID;

    public static EncryptHelper getInstance() {
        if (sInstance == null) {
            synchronized (EncryptHelper.class) {
                if (sInstance == null) {
                    sInstance = new EncryptHelper();
                }
            }
        }

        return sInstance;
    }

    /**
     * Runs once, through getInstance. The key ID is a UUID with its four dashes removed, giving 32
     * hex characters. If any step throws, the error is only printed and the fields from that step
     * on stay null.
     */
    private EncryptHelper() {
        if (mAESSecretKey == null || mAESSecretKey.length == 0) {
            try {
                mAESSecretKey = AESUtil.generateSecretKey();
                mAESKeyID = UUID.randomUUID().toString().replace("-", "");
                mAESKey = generateAESKey(mAESSecretKey);
                mAESIV = generateAESIV(mAESSecretKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] encrypt(byte[] bytes) throws Exception {
        return AESUtil.encrypt(bytes, mAESKey, mAESIV);
    }

    public byte[] decrypt(byte[] bytes) throws Exception {
        return AESUtil.decrypt(bytes, mAESKey, mAESIV);
    }

    /**
     * Wraps the whole secret, key and IV halves together, so the receiver can split it the same
     * way.
     */
    public String getEncryptedAESKey(RSAPublicKey rsaPublicKey) throws Exception {
        if (!mEncryptedAESKeys.containsKey(rsaPublicKey)) {
            // 用RSA公钥加密AES Secret key
            byte[] encryptedAESSecretKey = RSAUtil.encrypt(mAESSecretKey, rsaPublicKey);
            mEncryptedAESKeys.put(rsaPublicKey, Base64.encodeToString(encryptedAESSecretKey, Base64.NO_WRAP));
        }

        return mEncryptedAESKeys.get(rsaPublicKey);
    }

    public String getAESKeyID() {
        return mAESKeyID;
    }

    public byte[] getAESKey() {
        return mAESKey;
    }

    public byte[] getAESIV() {
        return mAESIV;
    }

    public byte[] getAESSecretKey() {
        return mAESSecretKey;
    }

    /**
     * Only a 32-byte secret passes; anything else throws, which the constructor catches.
     */
    private byte[] generateAESKey(byte[] AESSecretKey) {
        if (AESSecretKey == null || AESSecretKey.length != 32) {
            throw new IllegalArgumentException("");
        }

        // 获取AES Secret key前一半作为AES的key，用于AES加解密
        return Arrays.copyOfRange(AESSecretKey, 0, 16);
    }

    /**
     * Same 32-byte check; bytes 16 to 31 form the IV, so key and IV never overlap.
     */
    private byte[] generateAESIV(byte[] AESSecretKey) {
        if (AESSecretKey == null || AESSecretKey.length != 32) {
            throw new IllegalArgumentException("");
        }

        // 获取AES Secret key后一半作为AES的偏移变量，用于AES加解密
        return Arrays.copyOfRange(AESSecretKey, 16, AESSecretKey.length);
    }
}
