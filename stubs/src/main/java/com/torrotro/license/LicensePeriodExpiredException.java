// Stand-in for the platform's licence expiry error: only the members this project calls.
package com.torrotro.license;

public class LicensePeriodExpiredException extends RuntimeException {
    public LicensePeriodExpiredException(String message) {
        super(message);
    }
}
