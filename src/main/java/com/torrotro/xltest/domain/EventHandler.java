package com.torrotro.xltest.domain;

import com.torrotro.xlt.plugin.api.testrun.Event;

/**
 * Receives the events that an execution produces.
 */
public interface EventHandler {
    /**
     * May throw any exception, so callers must handle failures from every handler.
     */
    void onReceive(Event event) throws Exception;
}
