// Stand-in for the platform's password-encrypting CI converter: only the members this project calls.
package com.torrotro.deployit.core.xml;

import com.torrotro.xltype.serialization.ConfigurationItemConverter;

/** No property of this project is a password, so it converts as its base class does. */
public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {
}
