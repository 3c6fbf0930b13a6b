/*
 * Lets an object expose and accept the name of a test tool.
 */
package com.torrotro.xltest.domain;

public interface TestToolNameAware {
    String getTestToolName();

    void setTestToolName(String testToolName);
}
