/*
 * Unchecked failure raised when fetching a license from the server fails. It is an
 * IllegalStateException tagged with the XltException marker, and its second constructor keeps the
 * underlying cause.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xlt.plugin.api.XltException;

public class LicenseInstallationFailedException extends IllegalStateException implements XltException {
    public LicenseInstallationFailedException(String s) {
        super(s);
    }

    public LicenseInstallationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
