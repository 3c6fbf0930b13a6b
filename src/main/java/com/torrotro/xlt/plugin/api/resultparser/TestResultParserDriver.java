package com.torrotro.xlt.plugin.api.resultparser;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Runs a parser over the found files and completes what every run needs: a run id shared by all its
 * events, the test specification name, a creation time and, on "importFinished", the run's size.
 * Empty runs are dropped.
 */
public class TestResultParserDriver {

    private final TestResultParser parser;

    public TestResultParserDriver(TestResultParser parser) {
        this.parser = parser;
    }

    public List<List<Event>> run(SortedSet<OverthereFile> files, String testSpecificationName) throws ImportException {
        // The sorted set becomes a list, so the parser sees the files in the set's order.
        List<List<Event>> parsed = parser.generateEventsFromFiles(new ArrayList<>(files));
        List<List<Event>> runs = new ArrayList<>();
        if (parsed == null) {
            return runs;
        }
        // One timestamp for all events of all runs in this call, so a run never spans several
        // "@createdAt" values.
        long now = System.currentTimeMillis();
        for (List<Event> run : parsed) {
            if (run == null || run.isEmpty()) {
                continue;
            }
            // Events that already carry "@runId" keep it; the first event's id, or a fresh UUID,
            // fills only the missing ones.
            String runId = run.get(0).getTestRunId() != null ? run.get(0).getTestRunId() : UUID.randomUUID().toString();
            for (Event event : run) {
                if (!event.hasProperty("@runId")) {
                    event.update("@runId", runId);
                }
                if (!event.hasProperty("@createdAt")) {
                    event.update("@createdAt", now);
                }
                // Always overwritten, whatever the parser set.
                event.update("@testSpecification", testSpecificationName);
                if (event.isOfType("importFinished")) {
                    // Counts every event, the start and finish ones included, e.g. 2 results give
                    // 4.
                    event.update("@size", run.size());
                }
            }
            runs.add(run);
        }
        return runs;
    }
}
