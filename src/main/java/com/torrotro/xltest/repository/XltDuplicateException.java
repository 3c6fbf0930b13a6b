/*
 * Error for duplicate items, built from a message template and its parameters and marked with the
 * XltException interface.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.xlt.plugin.api.XltException;

public class XltDuplicateException extends DeployitException implements XltException {


    public XltDuplicateException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

}
