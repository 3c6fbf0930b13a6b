/*
 * Unchecked exception holding only a message, tagged with the XltException interface.
 */
package com.torrotro.xltest.domain;

import com.torrotro.xlt.plugin.api.XltException;

public class NoTestRunFoundException extends RuntimeException implements XltException {

    public NoTestRunFoundException(String s) {
        super(s);
    }
}
