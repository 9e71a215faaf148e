/*
 * Encrypts and decrypts strings with a key tied to the device. getKey builds the key text, and
 * secretKey hashes it to an AES-128 key. encrypt and decrypt share the IV-then-ciphertext Base64
 * layout, so output from encrypt opens only in decrypt with the same key string.
 */
package app.crypto;

import android.util.Base64;

import com.evvidor.boxe2.TycApplication;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.common.StorageUtil;

/**
 * 字符串加解密: AES/CBC/PKCS5Padding, 密钥为 key 的 SHA-256 前16字节, 密文 = Base64(随机IV + 密文)
 */
public class CryptoUtil {

    /**
     * 本机密钥: 包名加 Android ID, 同一安装内不变
     */
    public static String getKey() {
        TycApplication app = TycApplication.getInstance();
        // Because it includes the Android ID, this key differs between devices, and text encrypted
        // on one device cannot be decrypted with another device's key.
        return app.getPackageName() + ":" + StorageUtil.getAndroidId(app);
    }

    public static String encrypt(String key, String value) throws Exception {
        byte[] iv = new byte[16];
        // A fresh random IV on each call makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(value.getBytes("UTF-8"));
        // The layout is the 16-byte IV followed by the ciphertext. A 5-byte value pads to 16
        // bytes, so 32 bytes become 44 Base64 characters.
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String value) throws Exception {
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 decoded bytes are the IV, and input that decodes to fewer than 16 bytes
        // makes this throw. doFinal then decrypts only the bytes after them.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        // Keeps the first 16 bytes of the 32-byte hash, which gives an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
