package com.torrotro.xlt.plugin.api.testrun;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks that a list of events is a complete run before it is stored.
 */
public final class EventValidator {

    /**
     * Checked for null, not only for absence: a key mapped to null fails too.
     */
    private static final String[] REQUIRED = {"@type", "@runId", "@testSpecification", "@createdAt"};

    private EventValidator() {
    }

    /**
     * In order: the run has events; it opens with "importStarted" and closes with "importFinished";
     * every event holds "@type", "@runId", "@testSpecification" and "@createdAt", and the run id of the
     * first event; "importStarted" holds a numeric "@testedAt"; "importFinished" holds in "@size" the
     * number of events of the run; a "functionalResult" holds a "@hierarchy" and a "@result"; no two
     * events of one type share a hierarchy.
     */
    public static void validateRun(List<Event> events) {
        if (events == null || events.isEmpty()) {
            throw new InvalidRunException("A test run must contain events");
        }
        // Only the first and last types are checked; events in between may be of any type.
        Event first = events.get(0);
        Event last = events.get(events.size() - 1);
        if (!first.isOfType("importStarted")) {
            throw new InvalidRunException("A test run must start with an importStarted event, not " + first.getType());
        }
        if (!last.isOfType("importFinished")) {
            throw new InvalidRunException("A test run must end with an importFinished event, not " + last.getType());
        }
        Set<String> hierarchies = new HashSet<>();
        for (Event event : events) {
            for (String key : REQUIRED) {
                if (event.get(key) == null) {
                    throw new InvalidEventException(event, "Event has no " + key);
                }
            }
            // The REQUIRED loop runs first, so a missing "@runId" is reported there; swapping the
            // two checks would raise NullPointerException here instead.
            if (!event.getTestRunId().equals(first.getTestRunId())) {
                throw new InvalidRunException(String.format("Events of runs %s and %s are mixed in one test run", first.getTestRunId(), event.getTestRunId()));
            }
            if (event.isOfType("importStarted") && !(event.get("@testedAt") instanceof Number)) {
                throw new InvalidEventException(event, "importStarted event has no numeric @testedAt");
            }
            // "@size" counts every event, the start and finish ones included, e.g. 2 results give
            // 4; a fractional value is truncated before comparing.
            if (event.isOfType("importFinished") && !(event.get("@size") instanceof Number
                    && ((Number) event.get("@size")).intValue() == events.size())) {
                throw new InvalidRunException(String.format("importFinished event has @size %s, but the run has %d events", event.get("@size"), events.size()));
            }
            if (event.isOfType("functionalResult") && (event.getHierarchy().isEmpty() || event.get("@result") == null)) {
                throw new InvalidEventException(event, "functionalResult event needs a @hierarchy and a @result");
            }
            // Keyed by type plus hierarchy, e.g. "functionalResult[suite, test]", so the same
            // hierarchy under two types is allowed; events without a hierarchy are skipped.
            if (!event.getHierarchy().isEmpty() && !hierarchies.add(event.getType() + event.getHierarchy())) {
                throw new DuplicateHierarchyException(event.getHierarchy());
            }
        }
    }
}
