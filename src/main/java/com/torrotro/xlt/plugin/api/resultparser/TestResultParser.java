package com.torrotro.xlt.plugin.api.resultparser;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;

/**
 * Turns test result files into test runs, each run a list of events from "importStarted" to
 * "importFinished".
 */
public interface TestResultParser {

    /**
     * The driver accepts a null result and null or empty runs, and drops them.
     */
    List<List<Event>> generateEventsFromFiles(List<OverthereFile> testResultFiles) throws ImportException;
}
