/*
 * Unchecked exception with no fields or message, marked as an XltException.
 */
package com.torrotro.xltest.service;

import com.torrotro.xlt.plugin.api.XltException;

public class ConcurrentImportException extends RuntimeException implements XltException {
}
