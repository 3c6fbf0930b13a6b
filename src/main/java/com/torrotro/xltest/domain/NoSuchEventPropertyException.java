/*
 * Unchecked argument exception carrying only a message, tagged with the XltException interface.
 */
package com.torrotro.xltest.domain;

import com.torrotro.xlt.plugin.api.XltException;

public class NoSuchEventPropertyException extends IllegalArgumentException implements XltException {
    public NoSuchEventPropertyException(String msg) {
        super(msg);
    }
}
