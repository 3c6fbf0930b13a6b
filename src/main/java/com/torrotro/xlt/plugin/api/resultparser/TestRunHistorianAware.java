package com.torrotro.xlt.plugin.api.resultparser;

/**
 * Implemented by parsers that want to know what was imported before.
 */
public interface TestRunHistorianAware {

    /**
     * Gives the parser timeOfLatestTestRun and isKnownKey so it can recognise runs imported
     * before.
     */
    void setTestRunHistorian(TestRunHistorian testRunHistorian);
}
