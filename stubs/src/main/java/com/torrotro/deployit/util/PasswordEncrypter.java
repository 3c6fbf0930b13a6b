// Stand-in for the platform's password encryption: only the members this project calls.
package com.torrotro.deployit.util;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES encryption of password values; encrypted text is "{aes}" + base64(iv + cipher text).
 */
public class PasswordEncrypter {
    private static final String PREFIX = "{aes}";
    private static PasswordEncrypter instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static synchronized void init(SecretKey key) {
        instance = new PasswordEncrypter(key);
    }

    public static synchronized PasswordEncrypter getInstance() {
        return Preconditions.checkNotNull(instance, "PasswordEncrypter.init has not been called");
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    /** Leaves null and already encrypted text as it is. */
    public String ensureEncrypted(String text) {
        if (text == null || isEncrypted(text)) {
            return text;
        }
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt password", e);
        }
    }

    /** Leaves null and plain text as it is. */
    public String ensureDecrypted(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        try {
            byte[] all = Base64.getDecoder().decode(text.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt password", e);
        }
    }
}
