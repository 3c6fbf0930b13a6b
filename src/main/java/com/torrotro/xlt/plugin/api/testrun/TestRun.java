package com.torrotro.xlt.plugin.api.testrun;

import java.util.Date;

/**
 * One execution or import of a test specification.
 */
public interface TestRun {

    String getId();

    String getTestSpecificationName();

    Date getStartTime();

    Date getFinishedTime();

    boolean isFinished();

    /**
     * A plain boolean, so there is no separate value for a run not yet qualified.
     */
    boolean getQualificationResult();
}
