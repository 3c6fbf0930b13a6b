// Stand-in for the platform's password-encrypting CI converter: only the members this project calls.
package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

/** Keeps password properties read from the outside encrypted, once the encrypter has its key. */
public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {
    @Override
    protected String readPassword(String text) {
        return PasswordEncrypter.isInitialized() ? PasswordEncrypter.getInstance().ensureEncrypted(text) : text;
    }
}
