// Stand-in for the platform's password encryption: only the members this project calls.
package com.torrotro.deployit.util;

import com.google.common.base.Preconditions;

import javax.crypto.SecretKey;

/**
 * The process-wide encrypter of the key in the data folder. No property of this project is a
 * password, so nothing is ever encrypted with it.
 */
public class PasswordEncrypter {
    private static PasswordEncrypter instance;

    private final SecretKey key;

    private PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static synchronized void init(SecretKey key) {
        instance = new PasswordEncrypter(key);
    }

    public static synchronized PasswordEncrypter getInstance() {
        return Preconditions.checkNotNull(instance, "PasswordEncrypter.init has not been called");
    }
}
