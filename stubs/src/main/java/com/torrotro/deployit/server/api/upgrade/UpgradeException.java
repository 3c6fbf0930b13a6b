// Stand-in for the platform's upgrade failure: only the members this project calls.
package com.torrotro.deployit.server.api.upgrade;

public class UpgradeException extends RuntimeException {
    public UpgradeException(String message) {
        super(message);
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
