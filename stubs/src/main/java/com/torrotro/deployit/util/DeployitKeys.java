// Stand-in for the platform's key store access: only the members this project calls.
package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The key that encrypts stored passwords lives in a JCEKS key store in the data folder (system
 * property xlt.data); it is generated on first use.
 */
public final class DeployitKeys {
    private static final String ALIAS = "password-encryption-key";

    private DeployitKeys() {
    }

    public static SecretKey getPasswordEncryptionKey(String keyStorePassword) throws IOException {
        File file = new File(System.getProperty("xlt.data", "."), "repository-keystore.jceks");
        char[] password = keyStorePassword.toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, password);
                }
                return (SecretKey) keyStore.getKey(ALIAS, password);
            }
            keyStore.load(null, password);
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();
            keyStore.setEntry(ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(password));
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, password);
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read or create the password encryption key in " + file, e);
        }
    }
}
