package com.torrotro.xlt.plugin.api.resultparser;

/**
 * Tells a parser what was imported before for its test specification.
 */
public interface TestRunHistorian {

    /**
     * "@testedAt" of the latest imported run, or 0 when nothing was imported.
     */
    long timeOfLatestTestRun();

    /**
     * Whether a run with this "@runKey" was imported already.
     */
    boolean isKnownKey(String key);
}
