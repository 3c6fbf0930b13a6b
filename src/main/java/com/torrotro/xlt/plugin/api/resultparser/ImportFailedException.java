/*
 * Signals found results that could not be imported; every constructor ends in the two-argument
 * one, which always answers HTTP 400.
 */
package com.torrotro.xlt.plugin.api.resultparser;

/**
 * The results were found but could not be imported.
 */
public class ImportFailedException extends ImportException {

    public ImportFailedException(String message) {
        this(message, null);
    }

    public ImportFailedException(Throwable cause) {
        // A null cause still gets the message "Import failed".
        this(cause == null ? "Import failed" : cause.getMessage(), cause);
    }

    public ImportFailedException(String message, Throwable cause) {
        super(message, cause, 400);
    }
}
