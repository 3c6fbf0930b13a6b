/*
 * Immutable outcome of an execution: a status from the nested enum, an elapsed time and a message.
 * The static factories fix the elapsed time per status. running keeps the caller's value. The
 * finished, failed, malformed-input, no-data and unknown-error factories use 0. notRunning and
 * cannotRewriteHistory use -1. Callers read the status directly or ask isRunning and
 * isDoneRunning.
 */
package com.torrotro.xltest.domain;

import static com.torrotro.xltest.domain.ExecutionResult.ExecutionStatus.*;

public class ExecutionResult {
    /**
     * Each constant carries a lower-case, space-separated label that the enum's getStatus returns.
     * That method is distinct from ExecutionResult.getStatus, which returns the constant itself.
     */
    public static enum ExecutionStatus {
        NOT_RUNNING("not running"),
        RUNNING("running"),
        SUCCESS("success"),
        FINISHED("finished"),
        FAILED("failed"),
        MALFORMED_INPUT("malformed input"),
        CANNOT_REWRITE_HISTORY("cannot rewrite history"),
        NO_DATA("no data"),
        UNKNOWN_ERROR("unknown error");

        private String status;

        ExecutionStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    private final ExecutionStatus executionStatus;
    private final long timeElapsed;
    private final String message;

    /**
     * Defaults the message to the empty string, so results built this way never report a null
     * message.
     */
    public ExecutionResult(ExecutionStatus executionStatus, long timeElapsed) {
        this(executionStatus, timeElapsed, "");
    }

    public ExecutionResult(ExecutionStatus executionStatus, long timeElapsed, String message) {
        this.executionStatus = executionStatus;
        this.timeElapsed = timeElapsed;
        this.message = message;
    }

    /**
     * The only factory that passes an elapsed time through. A SUCCESS result has no factory and
     * must be built with a constructor.
     */
    public static ExecutionResult running(long timeElapsed) {
        return new ExecutionResult(RUNNING, timeElapsed);
    }

    public static ExecutionResult finished() {
        return new ExecutionResult(FINISHED, 0);
    }

    public static ExecutionResult failed() {
        return new ExecutionResult(FAILED, 0);
    }

    public static ExecutionResult failed(String msg) {
        return new ExecutionResult(FAILED, 0, msg);
    }

    public static ExecutionResult malformedInput(String msg) {
        return new ExecutionResult(MALFORMED_INPUT, 0, msg);
    }

    public static ExecutionResult noData(String message) {
        return new ExecutionResult(NO_DATA, 0, message);
    }

    public static ExecutionResult unknownError() {
        return new ExecutionResult(UNKNOWN_ERROR, 0);
    }

    public static ExecutionResult unknownError(String message) {
        return new ExecutionResult(UNKNOWN_ERROR, 0, message);
    }

    /**
     * Uses -1 rather than 0, which separates this state from the zero time used by the finished
     * and error factories.
     */
    public static ExecutionResult notRunning() {
        return new ExecutionResult(NOT_RUNNING, -1);
    }

    public static ExecutionResult cannotRewriteHistory(String message) {
        return new ExecutionResult(CANNOT_REWRITE_HISTORY, -1, message);
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public boolean isRunning() {
        return this.executionStatus == RUNNING;
    }

    public ExecutionStatus getStatus() {
        return this.executionStatus;
    }

    /**
     * Only SUCCESS, FINISHED and FAILED count as done; MALFORMED_INPUT, NO_DATA, UNKNOWN_ERROR and
     * CANNOT_REWRITE_HISTORY return false here even though nothing is still running.
     */
    public boolean isDoneRunning() {
        return this.executionStatus == SUCCESS || this.executionStatus == FINISHED || this.executionStatus == FAILED;
    }

    public String getMessage() {
        return message;
    }
}
