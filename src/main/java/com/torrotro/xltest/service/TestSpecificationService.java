/*
 * Manages passive test specifications within a project for the API layer: creating, reading,
 * updating, deleting and listing them, and reporting the latest qualification result. Lookups by
 * project and id check that the project exists and that the id matches an allowed pattern.
 * Specifications of any other type are reported as not found. Update and delete take an optional
 * eTag that must equal the stored specification's token, and a mismatch raises an
 * ItemConflictException.
 */
package com.torrotro.xltest.service;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.api.v1.dto.TestSpecificationRequest;
import com.torrotro.xltest.api.v1.dto.TestSpecificationResponse;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.serialize.TestSpecificationTreeBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestSpecificationService {
    /**
     * Keys of the map returned by getQualificationForTestSpec; TIME is used only inside this
     * class.
     */
    public static final String MESSAGE = "message";
    public static final String RESULT = "result";
    private static final String TIME = "time";

    private ProjectRepository projectRepository;
    private TestSpecificationRepository testSpecificationRepository;
    private TestSpecificationTreeBuilder testSpecificationTreeBuilder;

    @Autowired
    public TestSpecificationService(ProjectRepository projectRepository,
                                    TestSpecificationRepository testSpecificationRepository,
                                    TestSpecificationTreeBuilder testSpecificationTreeBuilder) {
        this.projectRepository = projectRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testSpecificationTreeBuilder = testSpecificationTreeBuilder;
    }

    public BaseTestSpecification createPassiveTestSpecification(String projectId, TestSpecificationRequest testSpecification) {
        validateProject(projectId);
        // A new random UUID is the specification id; the project is validated before the id is
        // made.
        String id = UUID.randomUUID().toString();

        PassiveTestSpecification instance = PassiveTestSpecification.newTestSpecification(
                Synthetic.createSpecificationForProjectId(projectId, id)
        );

        // Only the title, qualification type and test tool name are taken from the request.
        instance.setTitle(testSpecification.getTitle());
        instance.setQualificationType(testSpecification.getQualificationType());
        instance.setTestToolName(testSpecification.getTestToolName());

        return projectRepository.createSpecificationForProject(projectId, instance);
    }

    public BaseTestSpecification updateTestSpecification(String projectId, String testSpecificationId,
                                                         TestSpecificationRequest request, String eTag) {
        // Checks the project, the id, that the project owns the specification and that it is passive.
        BaseTestSpecification testSpecification = getSpecificationForProject(projectId, testSpecificationId);

        // A null eTag skips the check; otherwise it must exactly equal the stored token.
        if (eTag != null && !(testSpecification.get$token().equals(eTag))) {
            throw new ItemConflictException("Test specification with id '%s' has been updated since you read it. " +
                    "Please reload the test specification.", new Object[]{testSpecificationId});
        }

        testSpecification.setQualificationType(request.getQualificationType());
        testSpecification.setTitle(request.getTitle());
        ((PassiveTestSpecification) testSpecification).setTestToolName(request.getTestToolName());

        projectRepository.updateSpecificationOnly(testSpecification);

        // Reads the specification back from the repository, so the caller gets the stored state
        // rather than the object that was changed in memory.
        return testSpecificationRepository.get(testSpecificationId);
    }


    public BaseTestSpecification getTestSpecification(String projectId, String testSpecId) {
        validateProject(projectId);
        validateTestSpecId(testSpecId);
        BaseTestSpecification testSpec;
        try {
            testSpec = testSpecificationRepository.getSpecificationForProject(projectId, testSpecId);
        } catch (NotFoundException ex) {
            // The repository's exception is replaced by one with a uniform message that names only
            // the id.
            throw new NotFoundException(String.format("TestSpecification %s not found", testSpecId));
        }

        // isAssignableFrom also accepts subclasses of PassiveTestSpecification; any other type is
        // hidden as not found.
        if (PassiveTestSpecification.class.isAssignableFrom(testSpec.getClass())) {
            return testSpec;
        } else {
            throw new NotFoundException(String.format("TestSpecification %s not found", testSpecId));
        }
    }

    public void deleteTestSpecification(String projectId, String testSpecificationId, boolean force, String eTag) {
        validateProject(projectId);
        validateTestSpecId(testSpecificationId);

        BaseTestSpecification testSpecification;
        try {
            testSpecification = testSpecificationRepository.getSpecificationForProject(projectId, testSpecificationId);
        } catch (NotFoundException ex) {
            // Deleting a specification that does not exist in the project is a silent no-op, so
            // repeated deletes succeed.
            return;
        }

        // The same optimistic check as in update: a null eTag skips it, a different token stops
        // the delete.
        if (eTag != null && !(testSpecification.get$token().equals(eTag))) {
            throw new ItemConflictException("Test specification with id '%s' has been updated since you read it. " +
                    "Please reload the test specification.", new Object[]{testSpecificationId});
        }

        // force is passed through unchanged to the repository.
        testSpecificationRepository.deleteTestSpecification(projectId, testSpecificationId, force);
    }

    public List<TestSpecificationResponse> getTestSpecifications(String projectId, String title) throws JSONException {
        Map<String, String> query = new HashMap<>();
        // A null or empty title leaves the query empty, so every passive specification in the
        // project is listed.
        if (!Strings.isNullOrEmpty(title)) {
            query.put("title", title);
        }

        return testSpecificationTreeBuilder.treeForPassiveTestSpecification(projectId, query);
    }

    /**
     * Maps the latest qualification result to a response: no result and no qualification type
     * gives 204; no result with a qualification type gives 200 with result false and an error
     * code; PASSED or FAILED gives 200 with result, message and time.
     */
    public javax.ws.rs.core.Response getQualificationForTestSpec(String testSpecification) {
        final Map<String, Object> result = new LinkedHashMap<>();
        // Unlike the other lookups, this one uses the id alone, without checking a project or the
        // id pattern.
        BaseTestSpecification testSpec = testSpecificationRepository.get(testSpecification);

        Optional<QualificationResult> qualificationResult = testSpecificationRepository.getLatestQualificationResult(testSpec);
        if (!qualificationResult.isPresent() && !testSpec.hasQualificationType()) {
            return javax.ws.rs.core.Response.noContent().build();
        }

        if (!qualificationResult.isPresent()) {
            result.put(RESULT, false);
            result.put(MESSAGE, "No results available for this test specification");

            result.put("error_code", "no.qualification.results");
            return javax.ws.rs.core.Response.status(200).entity(result).build();
        }

        switch (qualificationResult.get().getResult()) {
            case PASSED: {
                result.put(RESULT, true);
                // The message is the last failure reason even when the result passed.
                result.put(MESSAGE, qualificationResult.get().getLastFailureReason());
                result.put(TIME, qualificationResult.get().getTime().toString());
                return javax.ws.rs.core.Response.ok(result).build();
            }
            case FAILED: {
                result.put(RESULT, false);
                result.put(MESSAGE, qualificationResult.get().getLastFailureReason());
                result.put(TIME, qualificationResult.get().getTime().toString());
                return javax.ws.rs.core.Response.ok(result).build();
            }
            // Any result value other than PASSED or FAILED throws.
            default: {
                throw new RuntimeException("Forgot to implement case: " + qualificationResult.get().getResult());
            }
        }
    }

    private void validateTestSpecId(String id) {
        // One or more letters, digits, underscores or hyphens: "spec_1-a" passes, while "spec.1"
        // throws an IllegalArgumentException. A null id throws a NullPointerException from
        // matches.
        String regex = "[a-zA-Z0-9_-]+";
        if (!id.matches(regex)) {
            throw new IllegalArgumentException(String.format("Test specification ID: '%s' is invalid and must be in the form of '%s'", id, regex));
        }
    }

    private void validateProject(String projectId) {
        projectRepository.validateProjectExists(projectId);
    }

    /**
     * Unlike getTestSpecification, a NotFoundException from the repository reaches the caller with
     * its original message.
     */
    public BaseTestSpecification getSpecificationForProject(String projectId, String testSpecificationId) {
        validateProject(projectId);
        validateTestSpecId(testSpecificationId);

        BaseTestSpecification testSpec = testSpecificationRepository.getSpecificationForProject(projectId, testSpecificationId);

        if (PassiveTestSpecification.class.isAssignableFrom(testSpec.getClass())) {
            return testSpec;
        } else {
            throw new NotFoundException(String.format("Test specification %s not found", testSpecificationId));
        }
    }
}
