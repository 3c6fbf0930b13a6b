/*
 * Checks that the events stored in Elasticsearch are complete. It loads every "importFinished"
 * event, counts the stored events that share each one's run id, and compares that count with the
 * event's "@size" field. A warning is logged for each mismatch found. The checks run on a parallel
 * stream, so the repository's count calls may happen concurrently.
 */
package com.torrotro.xltest.service;

import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.repository.EventRepository;

import java.util.List;

import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HealthService {

    private static final Logger LOG = LoggerFactory.getLogger(HealthService.class);

    private final EventRepository eventRepository;

    @Autowired
    public HealthService(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    /**
     * Consistent means that, for every import-finished event, the amount of events with its run id
     * is equal to the amount stored in its "@size" field.
     */
    public boolean isElasticSearchConsistent() {
        // Integer.MAX_VALUE as the limit asks for every import-finished event; the newest-first
        // sort does not change the result. With no such events the check returns true.
        List<Event> importFinished = eventRepository.query(FilterBuilders.typeFilter("importFinished"), SortBuilders.fieldSort("@createdAt").order(SortOrder.DESC), Integer.MAX_VALUE);
        // allMatch stops once a mismatch is found, so later runs may go unchecked and only some
        // inconsistent runs get logged.
        return importFinished.parallelStream().allMatch(this::isSizeConsistent);
    }

    private boolean isSizeConsistent(Event event) {
        TermFilterBuilder termFilterBuilder = FilterBuilders.termFilter("@runId", event.getTestRunId());
        long realCount = eventRepository.count(termFilterBuilder);
        // "@size" must hold an Integer: another type throws ClassCastException and a missing value
        // throws NullPointerException on unboxing. For example, @size 120 with 118 stored events
        // logs a warning and returns false.
        long expectedCount = ((Integer) event.get("@size")).longValue();

        if (expectedCount == realCount) {
            return true;
        }

        LOG.warn("TestRun {} is inconsistent. It has size {}, while {} was expected", event.getTestRunId(), realCount, expectedCount);
        return false;
    }

}
