/*
 * Checks EventValidator.validateRun on a well-formed run of four events and on nine variants that
 * each spoil one part. Each variant must be refused with one exact exception class: run-level
 * faults give InvalidRunException, a missing field on one event gives InvalidEventException, and a
 * repeated hierarchy gives DuplicateHierarchyException.
 */
package com.torrotro.xlt.plugin.api.testrun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class EventValidatorTest {

    private static List<Event> run() {
        List<Event> run = new ArrayList<>();
        run.add(Event.create("importStarted", "@runId", "r1", "@testSpecification", "s", "@testedAt", 1000L));
        run.add(Event.create("functionalResult", "@runId", "r1", "@testSpecification", "s", "@hierarchy", Arrays.asList("p", "C", "a"), "@result", "PASSED"));
        run.add(Event.create("functionalResult", "@runId", "r1", "@testSpecification", "s", "@hierarchy", Arrays.asList("p", "C", "b"), "@result", "FAILED"));
        run.add(Event.create("importFinished", "@runId", "r1", "@testSpecification", "s", "@size", 4));
        return run;
    }

    /**
     * Builds a fresh run for each case, so one change never carries into the next. fail throws an
     * AssertionError, which the RuntimeException catch does not swallow. Comparing getClass
     * demands the exact class, not a subclass.
     */
    private static void assertRefused(Class<? extends RuntimeException> expected, Consumer<List<Event>> change) {
        List<Event> run = run();
        change.accept(run);
        try {
            EventValidator.validateRun(run);
            fail("expected " + expected.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void acceptsACompleteRunAndRefusesEachMissingPart() {
        EventValidator.validateRun(run());

        // An empty run and runs missing their first or last event must all be refused as a whole
        // run.
        assertRefused(InvalidRunException.class, List::clear);
        assertRefused(InvalidRunException.class, run -> run.remove(0));
        assertRefused(InvalidRunException.class, run -> run.remove(3));
        assertRefused(InvalidEventException.class, run -> run.get(1).remove("@runId"));
        // A second run id within one run is a run-level fault, unlike a missing run id on a single
        // event just above.
        assertRefused(InvalidRunException.class, run -> run.get(2).update("@runId", "r2"));
        assertRefused(InvalidEventException.class, run -> run.get(0).remove("@testedAt"));
        // @size 3 no longer matches the run's four events.
        assertRefused(InvalidRunException.class, run -> run.get(3).update("@size", 3));
        assertRefused(InvalidEventException.class, run -> run.get(1).remove("@result"));
        // Giving the second result the first one's hierarchy p/C/a makes two results for the same
        // test.
        assertRefused(DuplicateHierarchyException.class, run -> run.get(2).update("@hierarchy", Arrays.asList("p", "C", "a")));
    }
}
