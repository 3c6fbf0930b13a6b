package com.torrotro.xlt.plugin.api.testrun;

import com.torrotro.xlt.plugin.api.resultparser.ImportException;

/**
 * A run tested before the latest one already imported for the same specification: history is not
 * rewritten.
 */
public class TestRunNotImportedInChronologicalOrderException extends ImportException {

    public TestRunNotImportedInChronologicalOrderException(Event event, Event latestEvent) {
        // 409 Conflict. Both events need a numeric "@testedAt", or building the message itself
        // throws.
        super(String.format("Test run %s was tested at %d, before the latest imported run %s (tested at %d)",
                event.getTestRunId(), event.getTestedAt(), latestEvent.getTestRunId(), latestEvent.getTestedAt()), null, 409);
    }
}
