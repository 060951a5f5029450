package com.lantetia.upraise.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the SFTP password before it is stored in the plugin settings and
 * decrypts it again when the SFTP client services connect.
 * AES/GCM with a random IV per value; the stored form is Base64(IV + cipher text).
 */
public class CryptoUtil {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    // Fixed secret of the plugin; the AES key is the first 128 bits of its SHA-256 hash.
    private static final String KEY_SECRET = "lantetia-upraise-sftp-settings";

    private CryptoUtil() {
    }

    //encrypt a plain text, returns the Base64 text to store
    public static String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
        buffer.put(iv);
        buffer.put(encrypted);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    //decrypt a text made by encrypt
    public static String decrypt(String encryptedText) throws GeneralSecurityException, IOException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encryptedText.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Stored value is not Base64 encoded", e);
        }
        if (data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new IOException("Stored value is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SECRET.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, ALGORITHM);
    }
}
