// Stand-in for the platform's not-found error: only the members this project calls.
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class NotFoundException extends DeployitException {
    public NotFoundException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
