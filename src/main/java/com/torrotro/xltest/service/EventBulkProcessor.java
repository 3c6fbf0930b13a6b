/*
 * A single call that takes a whole list of events for processing together.
 */
package com.torrotro.xltest.service;

import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;

public interface EventBulkProcessor {

    void process(List<Event> events);

}
