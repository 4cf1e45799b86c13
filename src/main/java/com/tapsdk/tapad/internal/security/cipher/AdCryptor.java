/*
 * Encrypts and decrypts cache bytes with AES-256 in GCM mode. The AES key is the SHA-256 digest of
 * the text key, and each message gets its own random 12-byte IV. encrypt prepends the IV to the
 * cipher text and 128-bit tag, then Base64-encodes the whole. decrypt splits the IV back off and
 * checks the tag, so a wrong key or changed text throws instead of returning bytes.
 */
package com.tapsdk.tapad.internal.security.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 缓存加密：AES/GCM，密钥取 key 的 SHA-256；输出 Base64(iv + 密文)。key 不对时解密抛出异常
 */
public class AdCryptor {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(byte[] data, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                .put(iv).put(encrypted).array());
    }

    public static byte[] decrypt(String data, String key) throws Exception {
        byte[] input = Base64.getDecoder().decode(data);
        // A valid message holds 12 IV bytes plus a 16-byte tag, which is 28 bytes even for empty
        // data, so 12 bytes or fewer cannot contain cipher text.
        if (input.length <= IV_LENGTH) {
            throw new IllegalArgumentException("no cipher text");
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(input, 0, iv, 0, IV_LENGTH);
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // The digest is always 32 bytes, so AES always runs with a 256-bit key; it is rebuilt on
        // every call.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
