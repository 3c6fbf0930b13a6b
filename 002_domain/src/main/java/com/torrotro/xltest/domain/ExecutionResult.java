package com.torrotro.xltest.domain;

import static com.torrotro.xltest.domain.ExecutionResult.ExecutionStatus.*;

/**
 * This is an immutable value pairing a status with elapsed time and a message.
 */
public class ExecutionResult {

    public enum ExecutionStatus {
        NOT_RUNNING("not running"),
        RUNNING("running"),
        FINISHED("finished"),
        FAILED("failed"),
        CANNOT_REWRITE_HISTORY("cannot rewrite history"),
        NO_DATA("no data"),
        UNKNOWN_ERROR("unknown error");

        private String status;

        ExecutionStatus(String status) {
            this.status = status;
        }

        /**
         * This returns the lower-case display text, not the constant name.
         */
        public String getStatus() {
            return status;
        }
    }

    private final ExecutionStatus executionStatus;
    private final long timeElapsed;
    private final String message;

    /**
     * The message defaults to an empty string, not null, so getMessage is non-null unless a caller
     * passes null to the three-argument constructor.
     */
    public ExecutionResult(ExecutionStatus executionStatus, final long timeElapsed) {
        this(executionStatus, timeElapsed, "");
    }

    public ExecutionResult(ExecutionStatus executionStatus, final long timeElapsed, String message) {
        this.executionStatus = executionStatus;
        this.timeElapsed = timeElapsed;
        this.message = message;
    }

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

    public static ExecutionResult noData(String message) {
        return new ExecutionResult(NO_DATA, 0, message);
    }

    public static ExecutionResult unknownError() {
        return new ExecutionResult(UNKNOWN_ERROR, 0);
    }

    /**
     * NOT_RUNNING and CANNOT_REWRITE_HISTORY carry -1 as elapsed time, while the other terminal
     * results carry 0. Callers can tell the two apart only by this value or by the status.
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
        return executionStatus == RUNNING;
    }

    public ExecutionStatus getStatus() {
        return executionStatus;
    }

    /**
     * Only FINISHED and FAILED count as done. NO_DATA, UNKNOWN_ERROR and CANNOT_REWRITE_HISTORY
     * return false here, as do RUNNING and NOT_RUNNING.
     */
    public boolean isDoneRunning() {
        return executionStatus == FINISHED || executionStatus == FAILED;
    }

    public String getMessage() {
        return message;
    }
}
