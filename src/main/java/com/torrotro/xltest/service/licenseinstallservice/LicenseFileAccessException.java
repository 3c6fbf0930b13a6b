/*
 * Unchecked exception with no message, thrown when the license file cannot be written; it also
 * carries the XltException marker.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xlt.plugin.api.XltException;

public class LicenseFileAccessException extends RuntimeException implements XltException {
}
