/*
 * Plain bean whose setters let the request body be bound field by field; any field missing from
 * the body stays null.
 */
package com.torrotro.xltest.api.v1.dto;

/**
 * Body of a create or update passive test specification call.
 */
public class TestSpecificationRequest {
    String title;
    /**
     * A qualification type name in the same form as BaseTestSpecification's, such as
     * xlt.DefaultFunctionalTestsQualifier.
     */
    String qualificationType;
    String testToolName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQualificationType() {
        return qualificationType;
    }

    public void setQualificationType(String qualificationType) {
        this.qualificationType = qualificationType;
    }

    public String getTestToolName() {
        return testToolName;
    }

    public void setTestToolName(String testToolName) {
        this.testToolName = testToolName;
    }
}
