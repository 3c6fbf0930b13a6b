package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xltest.domain.XltestException;

/**
 * Thrown when the license file is not writable, before any download or replacement is attempted.
 */
public class LicenseFileAccessException extends RuntimeException implements XltestException {
}
