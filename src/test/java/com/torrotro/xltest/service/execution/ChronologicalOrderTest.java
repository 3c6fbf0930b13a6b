/*
 * Checks TestSpecificationExecutor.checkNewEventIsModifiedAfterLatestExistingEvent. Given a new
 * event and the latest existing one, it throws when a new run was tested earlier than the latest
 * imported run.
 */
package com.torrotro.xltest.service.execution;

import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRunNotImportedInChronologicalOrderException;

import org.junit.Test;

import static com.torrotro.xltest.service.execution.TestSpecificationExecutor.checkNewEventIsModifiedAfterLatestExistingEvent;

public class ChronologicalOrderTest {

    private static Event importStarted(String runId, long testedAt) {
        return Event.create("importStarted", "@runId", runId, "@testedAt", testedAt);
    }

    @Test(expected = TestRunNotImportedInChronologicalOrderException.class)
    public void refusesARunTestedBeforeTheLatestImportedOne() throws Exception {
        // A new run tested at 1000 comes after one tested at 2000, so it is refused.
        checkNewEventIsModifiedAfterLatestExistingEvent(importStarted("new", 1000L), importStarted("old", 2000L));
    }

    @Test
    public void acceptsLaterOrEqualRunsOtherEventsAndAFirstRun() throws Exception {
        // An equal @testedAt is accepted.
        checkNewEventIsModifiedAfterLatestExistingEvent(importStarted("new", 2000L), importStarted("old", 2000L));
        // A new event of another type is not compared by time.
        checkNewEventIsModifiedAfterLatestExistingEvent(Event.create("executionStarted", "@runId", "new"), importStarted("old", 2000L));
        // With no existing event, any first run is accepted.
        checkNewEventIsModifiedAfterLatestExistingEvent(importStarted("new", 1000L), null);
    }
}
