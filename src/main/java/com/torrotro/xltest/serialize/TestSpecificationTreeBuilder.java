/*
 * Builds views of a project's test specifications. treeForTestSpecification turns all of them into
 * a nested Jettison JSONArray, while treeForPassiveTestSpecification returns the passive ones,
 * selected with query parameters, as response objects. createTestSpecificationTree builds the tree
 * recursively. For each specification it reads the properties, asks the test-runs repository
 * whether runs exist and asks the specification repository for the latest qualification result. It
 * then descends into any "testSpecifications" property, with the current specification as parent.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.api.v1.dto.TestSpecificationResponse;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestSpecificationTreeBuilder {

    private final ProjectRepository projectRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    private TestRunsRepository testRunsRepository;

    @Autowired
    public TestSpecificationTreeBuilder(
            ProjectRepository projectRepository,
            TestSpecificationRepository testSpecificationRepository,
            TestRunsRepository testRunsRepository) {
        this.projectRepository = projectRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testRunsRepository = testRunsRepository;
    }

    public JSONArray treeForTestSpecification(String projectId) throws JSONException {
        List<BaseTestSpecification> allTestSpecifications = projectRepository.getTestSpecifications(projectId);
        // A null list from the repository is treated as an empty project, which gives an empty
        // array.
        if (allTestSpecifications == null) {
            allTestSpecifications = Collections.emptyList();
        }
        // Only the top level is sorted by title; child lists keep the order their property holds
        // them in.
        Collections.sort(allTestSpecifications, BaseTestSpecification.titleComparator);
        return createTestSpecificationTree(allTestSpecifications);
    }

    public List<TestSpecificationResponse> treeForPassiveTestSpecification(String projectId,
                                                                           Map<String, String> queryParams) throws JSONException {
        projectRepository.validateProjectExists(projectId);

        // Even after validateProjectExists returns, a null project still ends in
        // NotFoundException, with the id in its message.
        if (projectRepository.getProject(projectId) == null) {
            throw new NotFoundException("'%s' does not exist", projectId);
        }

        // The query parameters are passed to the repository unchanged.
        List<BaseTestSpecification> allTestSpecifications =
                projectRepository.getTestSpecifications(projectId, PassiveTestSpecification.class, queryParams);

        if (allTestSpecifications == null) {
            allTestSpecifications = Collections.emptyList();
        }

        Collections.sort(allTestSpecifications, BaseTestSpecification.titleComparator);
        return TestSpecificationResponse.createFrom(allTestSpecifications);
    }

    protected JSONArray createTestSpecificationTree(final List<BaseTestSpecification> allTestSpecifications) throws JSONException {
        return createTestSpecificationTree(allTestSpecifications, null);
    }

    /**
     * parent is null at the top level. For a child list it is the specification that holds the
     * list, and only its name is written, under "parent".
     */
    protected JSONArray createTestSpecificationTree(final List<BaseTestSpecification> allTestSpecifications,
                                                    final BaseTestSpecification parent) throws JSONException {
        final JSONArray jArray = new JSONArray();
        for (BaseTestSpecification testSpec : allTestSpecifications) {
            final JSONObject child = new JSONObject();
            child.put("id", testSpec.getId());
            child.put("name", testSpec.getName());
            child.put("title", testSpec.getTitle());
            child.put("type", testSpec.getType());
            if (parent != null) {
                child.put("parent", parent.getName());
            }
            if (testSpec.hasProperty("testToolName")) {
                final String testToolName = testSpec.getProperty("testToolName");
                child.put("testToolName", testToolName);
            }
            // Runs are looked up by the specification's name, not by its id.
            child.put("hasRuns", testRunsRepository.hasTestRuns(testSpec.getName()));

            final Optional<QualificationResult> optional = testSpecificationRepository.getLatestQualificationResult(testSpec);
            if (optional.isPresent()) {
                QualificationResult qualificationResult = optional.get();
                // "result" is true for PASSED and false for FAILED. It is absent for any other
                // outcome, and also when there is no qualification result; "message" is added only
                // for a non-empty last failure reason.
                if (qualificationResult.getResult() == QualificationResult.Result.PASSED) {
                    child.put("result", true);
                } else if (qualificationResult.getResult() == QualificationResult.Result.FAILED) {
                    child.put("result", false);
                }
                if (!Strings.isNullOrEmpty(qualificationResult.getLastFailureReason())) {
                    child.put("message", qualificationResult.getLastFailureReason());
                }
            }
            // Example: an ActiveTestSpecification that is not Executable gets executable false and
            // importable true. An Executable one gets importable false, and its executable value
            // follows isExecutable().
            child.put("executable", testSpec instanceof Executable && ((Executable) testSpec).isExecutable());
            child.put("importable", testSpec instanceof ActiveTestSpecification && !(testSpec instanceof Executable));

            // Each level recurses with testSpec as parent and stops at specifications without this
            // property. The nested array is stored under the same key, so the output mirrors the
            // input nesting.
            if (testSpec.hasProperty("testSpecifications")) {
                final List<BaseTestSpecification> children = testSpec.getProperty("testSpecifications");
                child.put("testSpecifications", createTestSpecificationTree(children, testSpec));
            }
            jArray.put(child);
        }
        return jArray;
    }
}
