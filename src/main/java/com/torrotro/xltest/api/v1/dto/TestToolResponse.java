/*
 * Carries the description of one test tool to API clients: its name, display label, description,
 * search pattern and category. All five are set together through the constructor and can be read
 * or replaced through the accessors.
 */
package com.torrotro.xltest.api.v1.dto;

/**
 * Unlike the other response types, no NON_NULL setting is declared here, so that annotation does
 * not drop null fields. The five-argument constructor is the only one, so an instance cannot be
 * created without arguments.
 */
public class TestToolResponse {
    String testToolName;
    String label;
    String description;
    String searchPattern;
    String category;

    public TestToolResponse(String testToolName, String label, String description, String searchPattern, String category) {
        this.testToolName = testToolName;
        this.label = label;
        this.description = description;
        this.searchPattern = searchPattern;
        this.category = category;
    }

    public String getTestToolName() {
        return testToolName;
    }

    public void setTestToolName(String testToolName) {
        this.testToolName = testToolName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    public void setSearchPattern(String searchPattern) {
        this.searchPattern = searchPattern;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
