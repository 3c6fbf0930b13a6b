/*
 * Builds the JSON view of a test specification for the v1 API by copying its name, title,
 * qualification type and testToolName property into a response. The list overload maps each
 * specification in input order.
 */
package com.torrotro.xltest.api.v1.dto;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.domain.BaseTestSpecification;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TestSpecificationResponse {
    String id;
    String qualificationType;
    String title;
    String testToolName;

    /**
     * The argument must be a BaseTestSpecification at runtime, or the cast throws
     * ClassCastException. The id is taken from the configuration item's name.
     */
    public static TestSpecificationResponse createFrom(BaseConfigurationItem ci) {
        TestSpecificationResponse response = new TestSpecificationResponse();
        BaseTestSpecification spec = (BaseTestSpecification) ci;

        response.id = spec.getName();
        response.title = spec.getTitle();
        response.qualificationType = spec.getQualificationType();
        // The tool name is read as a generic property and cast, so a stored value must be a
        // String. When it is null, the NON_NULL setting leaves testToolName out of the JSON.
        response.testToolName = (String) spec.getProperty("testToolName");

        return response;
    }

    public static List<TestSpecificationResponse> createFrom(List<BaseTestSpecification> baseList) {
        List<TestSpecificationResponse> responseList = new ArrayList<>();
        for (BaseTestSpecification item : baseList) {
            responseList.add(createFrom(item));
        }
        return responseList;
    }

    public String getQualificationType() {
        return qualificationType;
    }

    public void setQualificationType(String qualificationType) {
        this.qualificationType = qualificationType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTestToolName() {
        return testToolName;
    }

    public void setTestToolName(String testToolName) {
        this.testToolName = testToolName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
