/*
 * Tracks one asynchronous test run: its id and specification name, the Future doing the work,
 * start and finish times, and the qualification result with any failure reason. Callers set the
 * start time before asking for progress, and set the finish time and qualification result when the
 * run ends; getExecutionResult derives the status from those three fields. getProgressEvent first
 * asks handleExceptions whether a completed Future ended in a known failure. If it did not, it
 * builds a time-based percentage from an expected duration, and forces that percentage to 100 once
 * the derived status is failed or finished.
 */
package com.torrotro.xltest.utils;

import com.torrotro.xlt.plugin.api.resultparser.ImportFailedException;
import com.torrotro.xlt.plugin.api.resultparser.NothingToImportException;
import com.torrotro.xlt.plugin.api.resultparser.UnexpectedFormatException;
import com.torrotro.xlt.plugin.api.testrun.TestRunNotImportedInChronologicalOrderException;
import com.torrotro.xltest.domain.ExecutionResult;
import com.torrotro.xltest.service.ExecutionProgressEvent;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds information about Async state processing of Test Run.
 */
public class ExecutingTestRun {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutingTestRun.class);

    private final String testRunId;
    private final String testSpecificationName;

    private Date startTime;
    private Date finishedTime;
    private String failureReason;
    /**
     * Defaults to true, so a run that gets a finish time without an explicit result reports
     * finished rather than failed.
     */
    private boolean qualificationResult = true;
    private long averagePreviousDuration;
    /**
     * Stays null until setTask is called; handleExceptions ignores an absent task and progress
     * falls back to timing alone.
     */
    private Future<String> task;
    private Date lastUpdateTime;

    public ExecutingTestRun(String testSpecificationName, String taskId) {
        this.testSpecificationName = testSpecificationName;
        this.testRunId = taskId;
        this.task = null;
    }

    public boolean isTestSpecificationSet() {
        return task == null;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public String getTestSpecificationName() {
        return testSpecificationName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isQualificationResult() {
        return qualificationResult;
    }

    public void setQualificationResult(boolean qualificationResult) {
        this.qualificationResult = qualificationResult;
    }

    /**
     * Milliseconds from the start time to the moment of the call; startTime must already be set.
     */
    public long timeElapsed() {
        return (new Date().getTime() - getStartTime().getTime());
    }

    public long getAveragePreviousDuration() {
        return averagePreviousDuration;
    }

    public void setAveragePreviousDuration(long averagePreviousDuration) {
        this.averagePreviousDuration = averagePreviousDuration;
    }

    public Future<String> getTask() {
        return task;
    }

    public void setTask(Future<String> task) {
        this.task = task;
    }

    /**
     * The argument is the expected duration in milliseconds, and a finished task's exception
     * outcome takes priority over any timing estimate.
     */
    public ExecutionProgressEvent getProgressEvent(long longestAveragePreviousDuration) {
        ExecutionProgressEvent progressEvent = handleExceptions();
        if (progressEvent != null) return progressEvent;

        // startTime is dereferenced without a check, so setStartTime must have been called first.
        long timeSpent = System.currentTimeMillis() - startTime.getTime();
        // Can go negative once the run overruns, and the negative value is passed to the event
        // unchanged.
        long timeLeft = longestAveragePreviousDuration - timeSpent;
        int percentage;
        if (longestAveragePreviousDuration == 0) {
            // avoiding division by zero:
            percentage = 100;
        } else if (timeLeft > 0) {
            // With an expected duration of 600000 and 150000 spent, timeLeft is 450000 and the
            // percentage is 100 * 150000 / 600000 = 25; the min caps it at 100.
            percentage = Math.min((int) (100L * timeSpent / longestAveragePreviousDuration), 100);
        } else {
            // running longer than the expected duration
            percentage = 200;
        }
        ExecutionResult executionResult = getExecutionResult();
        ExecutionResult.ExecutionStatus status = executionResult.getStatus();
        // A run that ended early or late still reports 100, overriding the 200 overrun marker and
        // any partial estimate.
        if (status == ExecutionResult.ExecutionStatus.FAILED || status == ExecutionResult.ExecutionStatus.FINISHED) {
            percentage = 100;
        }
        // The event carries the derived status alongside timeLeft and the percentage computed
        // above.
        return new ExecutionProgressEvent(this.testSpecificationName, executionResult, timeLeft, percentage);
    }

    public ExecutionResult getExecutionResult() {
        if (this.startTime != null) {
            if (this.finishedTime == null) {
                return ExecutionResult.running(timeElapsed());
            } else {
                // Once finishedTime is set, the outcome comes only from qualificationResult, and
                // failureReason is used only on the failed branch.
                return qualificationResult ? ExecutionResult.finished() : ExecutionResult.failed(failureReason);
            }
        } else {
            // With no start time the run counts as not started, whatever the finish time holds.
            return ExecutionResult.notRunning();
        }
    }

    /**
     * Returns null while the task is absent, still running, completed normally, or interrupted. In
     * those cases the caller falls back to the time-based estimate. A cancelled task reports failed.
     */
    private ExecutionProgressEvent handleExceptions() {
        // isDone is checked first so that get() returns at once instead of blocking the progress
        // caller.
        if (getTask() != null && getTask().isDone()) {
            try {
                getTask().get();
            } catch (CancellationException e) {
                return new ExecutionProgressEvent(testSpecificationName, ExecutionResult.failed("Execution cancelled"), 0, 100);
            } catch (InterruptedException e) {
                // preserve the interrupt status for the callers up the stack
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // The checks run in a fixed order and the first matching cause type selects the
                // result: no data, out-of-order import, malformed input, or import failure.
                Throwable cause = e.getCause();
                if (cause instanceof NothingToImportException) {
                    return new ExecutionProgressEvent(testSpecificationName,
                            ExecutionResult.noData(cause.getMessage()), 0, 100);
                } else if (cause instanceof TestRunNotImportedInChronologicalOrderException) {
                    return new ExecutionProgressEvent(testSpecificationName
                            , ExecutionResult.cannotRewriteHistory(cause.getMessage()), 0, 100);
                } else if (cause instanceof UnexpectedFormatException) {
                    return new ExecutionProgressEvent(testSpecificationName,
                            ExecutionResult.malformedInput(cause.getMessage()), 0, 100);
                } else if (cause instanceof ImportFailedException) {
                    return new ExecutionProgressEvent(testSpecificationName,
                            ExecutionResult.failed(cause.getMessage()),
                            0, 100);
                }
                // Any other cause is logged with the full exception and reported as an unknown
                // error, using "Unknown error" when the cause has no message.
                LOG.warn("Unknown error while execution: ", e);
                return new ExecutionProgressEvent(testSpecificationName
                        , ExecutionResult.unknownError(cause.getMessage() != null ? cause.getMessage() : "Unknown error")
                        , 0, 100);
            }
        }
        return null;
    }

}
