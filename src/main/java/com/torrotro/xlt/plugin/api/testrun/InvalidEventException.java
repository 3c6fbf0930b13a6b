/*
 * Keeps the offending event, and its toString is appended to the message, so the text names both
 * the rule and the event.
 */
package com.torrotro.xlt.plugin.api.testrun;

import com.torrotro.xlt.plugin.api.XltException;

/**
 * An event that lacks what its type requires.
 */
public class InvalidEventException extends RuntimeException implements XltException {

    private final Event event;

    public InvalidEventException(Event event, String message) {
        super(message + ": " + event);
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
