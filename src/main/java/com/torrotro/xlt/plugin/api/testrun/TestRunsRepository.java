package com.torrotro.xlt.plugin.api.testrun;

import java.util.List;

/**
 * Test runs rebuilt from the stored events.
 */
public interface TestRunsRepository {

    TestRun getTestRun(String testRunId);

    /**
     * The latest run of the specification that started between fromDate and now, or null.
     */
    TestRun getLatestTestRun(String testSpecification, long fromDate);

    /**
     * endDate replaces "now" as the upper end of the start window used by the two-argument form.
     */
    TestRun getLatestTestRun(String testSpecification, long fromDate, long endDate);

    boolean hasTestRuns(String testSpecificationName);

    /**
     * At most max runs of the same specification imported before the given one, newest first.
     */
    List<TestRun> getPreviousTestRuns(TestRun testRun, int max);

    /**
     * At most max runs of the specification (imported or executed), latest started first.
     */
    List<TestRun> getPreviousRuns(String testSpecificationName, int max);

    void refreshIndex();
}
