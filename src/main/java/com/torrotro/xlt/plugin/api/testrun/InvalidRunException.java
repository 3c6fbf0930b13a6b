package com.torrotro.xlt.plugin.api.testrun;

import com.torrotro.xlt.plugin.api.XltException;

/**
 * A test run whose events do not form a valid run.
 */
public class InvalidRunException extends RuntimeException implements XltException {

    /**
     * Unchecked; DuplicateHierarchyException is a narrower kind of it.
     */
    public InvalidRunException(String message) {
        super(message);
    }
}
