// Stand-in for the platform's base error: only the members this project calls.
package com.torrotro.deployit.engine.spi.exception;

/**
 * Unchecked; the message is a String.format template, applied only when params are given.
 */
public class DeployitException extends RuntimeException {
    public DeployitException(String messageTemplate, Object... params) {
        super(params == null || params.length == 0 ? messageTemplate : String.format(messageTemplate, params));
    }
}
