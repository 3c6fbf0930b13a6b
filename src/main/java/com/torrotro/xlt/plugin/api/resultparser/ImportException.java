package com.torrotro.xlt.plugin.api.resultparser;

import com.torrotro.xlt.plugin.api.XltException;

/**
 * An import of test results that could not be done; carries the HTTP status to answer with.
 */
public class ImportException extends RuntimeException implements XltException {

    /**
     * Subclasses fix the status: 400 for failed or unreadable imports, 304 for nothing new, 409
     * for runs imported out of order.
     */
    private final int httpStatusCode;

    public ImportException(String message, Throwable cause, int httpStatusCode) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
