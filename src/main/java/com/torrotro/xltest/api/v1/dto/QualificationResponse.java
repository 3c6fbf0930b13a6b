/*
 * Read-only API description of one qualification type; the constructor sets all four fields and
 * only getters are exposed, so a response keeps the values it was built with.
 */
package com.torrotro.xltest.api.v1.dto;

import java.util.Collection;

/**
 * One qualification type: its type name, description, the test tool categories it applies to and
 * its label.
 */
public class QualificationResponse {
    String qualificationType;
    String description;
    /**
     * The collection is stored as passed, not copied, so later changes the caller makes to it show
     * through the getter.
     */
    Collection<String> applicableCategories;
    String label;

    public QualificationResponse(String qualificationType, String description, Collection<String> applicableCategories, String label) {
        this.qualificationType = qualificationType;
        this.description = description;
        this.applicableCategories = applicableCategories;
        this.label = label;
    }

    public String getQualificationType() {
        return qualificationType;
    }

    public String getDescription() {
        return description;
    }

    public Collection<String> getApplicableCategories() {
        return applicableCategories;
    }

    public String getLabel() {
        return label;
    }
}
