// Stand-in for the platform's CI serialization error: only the members this project calls.
package com.torrotro.xltype.serialization;

@SuppressWarnings("serial")
public class SerializationException extends RuntimeException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
