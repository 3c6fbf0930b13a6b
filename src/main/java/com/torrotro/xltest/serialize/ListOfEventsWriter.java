package com.torrotro.xltest.serialize;

import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xlt.plugin.api.testrun.Event;

/**
 * Writes an event as its property map in JSON (null when there is none).
 */
public class ListOfEventsWriter {

    public String toJson(Event event) {
        // A null event is written as the JSON literal null, not an empty object.
        return event == null ? "null" : JsonProviderFactory.createProvider().toJson(event.getProperties());
    }
}
