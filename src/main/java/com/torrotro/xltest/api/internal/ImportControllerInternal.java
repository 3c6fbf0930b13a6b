/*
 * Exposes two internal REST endpoints keyed by a test specification id, which may contain slashes
 * because of the ".+" path pattern. The POST endpoint reads a multipart request and validates its
 * metadata. It then turns the flat metadata map into "ci"-prefixed event data through
 * buildJenkinsCiEventData and hands the stream and that data to ImportService, answering with the
 * produced test run ids. The GET endpoint asks the executor to import all available results for an
 * active specification and answers with a task id, or 409 when that work is already running.
 * getValue consumes keys from a working copy of the metadata, so any key left over afterwards can
 * be reported as unexpected.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.torrotro.xltest.api.requests.ImportTestResultsRequest;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.ExecutableAlreadyRunningException;
import com.torrotro.xltest.service.ImportService;
import com.torrotro.xltest.service.execution.TestSpecificationExecutor;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Controller
@Path("/api/internal/import")
@Produces(APPLICATION_JSON)
@NoCache
public class ImportControllerInternal {

    private static final Logger LOG = LoggerFactory.getLogger(ImportControllerInternal.class);

    private final TestSpecificationRepository testSpecifications;
    private final ImportService importService;
    private final TestSpecificationExecutor testSpecificationExecutor;

    @Autowired
    public ImportControllerInternal(TestSpecificationRepository testSpecificationRepository, ImportService importService, TestSpecificationExecutor testSpecificationExecutor) {
        this.testSpecifications = testSpecificationRepository;
        this.importService = importService;
        this.testSpecificationExecutor = testSpecificationExecutor;
    }

    /**
     * Upload endpoint: the metadata is checked and enriched before the import starts, and the call
     * blocks until the import emits its run ids.
     */
    @POST
    @Path("/{testSpecificationId:.+}")
    @Consumes("multipart/mixed")
    public Response importTestResultsSentByJenkins(
            @PathParam("testSpecificationId") String testSpecificationId,
            MultipartInput parts,
            @Context final HttpServletRequest request) throws Exception {

        // try-with-resources closes the request and its stream on return or exception, so the
        // import must finish reading the stream inside this block; the blocking call below ensures
        // that.
        try (final ImportTestResultsRequest importTestResultsRequest = new ImportTestResultsRequest(parts)) {
            // Runs before logging or importing, so a request with bad metadata never reaches
            // ImportService.
            importTestResultsRequest.validateMetadata();

            LOG.info("Received import for testSpecificationId={}", testSpecificationId);
            // Throws IllegalArgumentException for missing, disallowed or extra metadata keys; the
            // exception leaves this method unhandled.
            Map<String, Object> enrichedMetadata = buildJenkinsCiEventData(importTestResultsRequest.getMetadata());
            InputStream inputStream = importTestResultsRequest.getInputStream();
            // toBlocking().first() waits for the first list emitted and ignores any later ones; if
            // the observable completes without emitting, first() throws instead of returning.
            JSONObject result = importService.importTestResultsFromZIPInputStream(testSpecificationId, inputStream, enrichedMetadata)
                    .map(this::makeJsonResponse)
                    .toBlocking().first();
            return Response.ok(result.toString()).build();
        }
    }

    /**
     * Wraps the ids under the single key "testRunId", e.g. ["r1","r2"] becomes
     * {"testRunId":["r1","r2"]}; the checked JSONException is rethrown unchecked so the method can
     * be used inside map().
     */
    private JSONObject makeJsonResponse(List<String> testRunIds) {
        try {
            final JSONObject resp = new JSONObject();
            resp.put("testRunId", testRunIds);
            return resp;
        } catch (JSONException e) {
            throw new RuntimeException("Could not form JSON", e);
        }
    }

    /**
     * Starts importing every available result for the specification and returns the executor's run
     * id as a task id; a run already in progress yields 409 with the exception message as body.
     */
    @GET
    @Path("/{testSpecificationId:.+}")
    @Consumes(APPLICATION_JSON)
    public Response getTestRun(
            @PathParam("testSpecificationId") String testSpecificationId,
            @Context HttpServletResponse response) throws Exception {

        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");

        // The lookup sits outside the try, so its failures propagate as they are and are not
        // turned into 409.
        ActiveTestSpecification testSpecification = testSpecifications.getActiveTestSpecificationById(testSpecificationId);
        try {
            String runId = testSpecificationExecutor.importAllAvailableResults(testSpecification);
            // The body is built by string concatenation, e.g. runId "abc" gives { "taskId":
            // "abc"}.
            return Response.ok("{ \"taskId\": \"" + runId + "\"}").build();
        } catch (ExecutableAlreadyRunningException re) {
            return Response.status(Response.Status.CONFLICT).entity(re.getMessage()).build();
        }
    }

    /**
     * No allowed-value set is passed, so any non-null String is accepted.
     */
    private String getRequiredValue(Map<String, Object> data, String key) {
        return getValue(data, key, Collections.<String>emptySet(), true);
    }

    private String getRequiredValue(Map<String, Object> data, String key, Set<String> expected) {
        return getValue(data, key, expected, true);
    }

    /**
     * Reads key as a String, rejects a null when required, rejects a value outside expected when
     * that set is non-empty, then removes the key from data, so the map passed in is mutated. For
     * example, buildResult "UNSTABLE" with expected {SUCCESS, FAILURE} throws "expected one of
     * [...] for [buildResult] in request".
     */
    private String getValue(Map<String, Object> data, String key, Set<String> expected, boolean required) {
        try {
            String value = (String) data.get(key);
            if (required && value == null) {
                LOG.debug("data ({}) did not contain required key {}", data, key);
                throw new IllegalArgumentException(String.format("expected a value for [%s] in request", key));
            }
            // An empty expected set means no restriction on the value.
            if (!expected.isEmpty() && !expected.contains(value)) {
                throw new IllegalArgumentException(String.format("expected one of [%s] for [%s] in request", expected.toString(), key));
            }
            // The key is removed only after it passed both checks; leftover keys are what
            // buildJenkinsCiEventData reports as extras.
            data.remove(key);
            return value;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(String.format("unexpected value while looking up [%s] in request: %s", key, e.getMessage()));
        }
    }

    /**
     * Uppercases only the first character, e.g. "serverUrl" becomes "ServerUrl"; an empty string
     * is returned unchanged.
     */
    private String capitalize(String s) {
        if (s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    @VisibleForTesting
    Map<String, Object> buildJenkinsCiEventData(Map<String, Object> originalInput) {
        // getValue removes the keys it consumes, so work on a copy and leave the caller's map
        // untouched.
        final Map<String, Object> input = new HashMap<>();
        input.putAll(originalInput);
        final Map<String, Object> eventData = new HashMap<>();
        eventData.put("ciSource", getRequiredValue(input, "source"));
        // Only "SUCCESS" or "FAILURE" are accepted here; any other value, or a missing one,
        // throws.
        eventData.put("ciBuildResult", getRequiredValue(input, "buildResult", Sets.newHashSet("SUCCESS", "FAILURE")));
        final String[] requiredProperties = {"serverUrl", "buildNumber", "jobUrl", "jobName", "buildUrl", "executedOn"};
        for (String property : requiredProperties) {
            String eventKey = "ci" + capitalize(property);
            eventData.put(eventKey, getRequiredValue(input, property));
        }
        if (input.containsKey("buildDuration")) {
            // The value must be a boxed Integer; any other type makes this cast throw
            // ClassCastException, which is not translated like the one in getValue.
            int duration = (int) input.get("buildDuration");
            eventData.put("ciBuildDuration", duration);
            input.remove("buildDuration");
        }
        if (input.containsKey("buildParameters")) {
            // Each parameter becomes a flat key, e.g. {"branch": "main"} gives
            // buildParameterBranch = "main".
            Map<String, String> buildParameters = (Map<String, String>) input.get("buildParameters");
            for (Map.Entry<String, String> entry : buildParameters.entrySet()) {
                eventData.put("buildParameter" + capitalize(entry.getKey()), entry.getValue());
            }
            input.remove("buildParameters");
        }
        // Whatever is still in the copy was not consumed above; every such key is listed as
        // [key=value] on its own line in the error.
        if (!input.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append("Unexpected extra properties encountered in import request: ");
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                message.append("[");
                message.append(entry.getKey());
                message.append("=");
                message.append(entry.getValue());
                message.append("]\n");
            }
            throw new IllegalArgumentException(message.toString());
        }
        return eventData;
    }

}
