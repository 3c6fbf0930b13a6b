// Stand-in for the platform's licence CI-limit error: only the members this project calls.
package com.torrotro.license;

public class AmountOfCisExceededException extends RuntimeException {
    public AmountOfCisExceededException(String message) {
        super(message);
    }
}
