/*
 * Holds a progress report: a fixed name, time left and percentage, plus an ExecutionResult that
 * can be swapped later. Status and message are not stored; they are read from the current result
 * on each call, so they reflect the latest setExecutionResult.
 */
package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.ExecutionResult;

public class ExecutionProgressEvent {

    private final String name;
    private final long timeLeft;
    private final int percentage;
    /**
     * Left non-final so setExecutionResult can replace it after construction.
     */
    private ExecutionResult executionResult;


    public ExecutionProgressEvent(String name, ExecutionResult executionResult, long timeLeft, int percentage) {
        this.name = name;
        this.executionResult = executionResult;
        this.timeLeft = timeLeft;
        this.percentage = percentage;
    }

    public String getName() {
        return name;
    }

    /**
     * getStatus, getMessage and toString all dereference executionResult, so it must be non-null
     * before any of them is called.
     */
    public String getStatus() {
        return executionResult.getStatus().getStatus();
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public int getPercentage() {
        return percentage;
    }

    @Override
    public String toString() {
        return "ExecutionProgressEvent[name=" + name + ",status=" + getStatus() + ",timeLeft=" + timeLeft
                + ",percentage=" + percentage + "]";
    }

    public String getMessage() {
        return executionResult.getMessage();
    }

    public void setExecutionResult(ExecutionResult executionResult) {
        this.executionResult = executionResult;
    }
}
