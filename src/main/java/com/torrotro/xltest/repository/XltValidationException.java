/*
 * Validation error, built from a message template and its parameters, thrown when test
 * specification checks fail.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.xlt.plugin.api.XltException;

public class XltValidationException extends DeployitException implements XltException {


    public XltValidationException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

}
