package com.torrotro.xlt.plugin.api.resultparser;

/**
 * No (new) test results were found.
 */
public class NothingToImportException extends ImportException {

    public NothingToImportException(String message) {
        // 304 Not Modified signals "nothing new" rather than a failure.
        super(message, null, 304);
    }
}
