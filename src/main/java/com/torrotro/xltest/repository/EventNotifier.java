package com.torrotro.xltest.repository;

import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.UUID;

/**
 * Pushes event changes to subscribers.
 */
public interface EventNotifier {

    /**
     * Notify the subscribers for the event change.
     * First parameter is client identifier
     *
     * @param event
     */
    void notify(UUID client, Event event);
}
