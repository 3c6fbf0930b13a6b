/*
 * Checked exception that carries the name of the test specification whose execution or import
 * failed, along with message and cause.
 */
package com.torrotro.xltest.service.execution;

import com.torrotro.xlt.plugin.api.XltException;

public class TestSpecificationExecutionException extends Exception implements XltException {


    private String testSpecificationId;

    public TestSpecificationExecutionException(String id, String message, Throwable t) {
        super(message, t);
        this.testSpecificationId = id;
    }

    public String getTestSpecificationId() {
        return testSpecificationId;
    }
}
