/*
 * Exposes two REST endpoints that bring test results into stored test specifications. The POST
 * endpoint takes a multipart request holding JSON build metadata and a zip of result files. It
 * validates the metadata and flattens it into event data, then unpacks the zip into a temporary
 * directory. The Importer reads that directory while an EventHandler merges the event data into
 * each event it produces, checks the event against the latest importStarted event and stores it;
 * the directory is deleted afterwards. The GET endpoint asks TestSpecificationExecutor to import
 * all available results for an active specification and returns the run id.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.ExecutableAlreadyRunningException;
import com.torrotro.xltest.service.Importer;
import com.torrotro.xltest.service.TestSpecificationExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.jboss.resteasy.util.GenericType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileSystemUtils;

import static javax.ws.rs.core.Response.notModified;
import static javax.ws.rs.core.Response.ok;

@Controller
@Path("/api/internal/import")
@Produces(MediaType.APPLICATION_JSON)
@NoCache
public class ImportController {
    private static final Logger LOG = LoggerFactory.getLogger(ImportController.class);
    public static final String REMOTE_TRACKING_ID = "XL_TEST_RUN_ID";
    /**
     * Matched with isCompatible, which compares only type and subtype, so any parameters on a
     * part's zip type do not affect the match.
     */
    public static final MediaType ZIP_TYPE = MediaType.valueOf("application/zip");

    private final TestSpecificationRepository testSpecifications;
    private final EventRepository eventRepository;
    private final Importer importer;
    private final TestSpecificationExecutor testSpecificationExecutor;

    @Autowired
    public ImportController(EventRepository eventRepository, TestSpecificationRepository testSpecificationRepository, Importer importer, TestSpecificationExecutor testSpecificationExecutor) {
        this.eventRepository = eventRepository;
        this.testSpecifications = testSpecificationRepository;
        this.importer = importer;
        this.testSpecificationExecutor = testSpecificationExecutor;
    }

    @POST
    @Path("/{testSpecificationId:.+}")
    @Consumes("multipart/mixed")
    public Response importTestResultsSentByJenkins(@PathParam("testSpecificationId") String testSpecificationId,
                                                   MultipartInput parts, @Context HttpServletRequest request) throws Exception {
        LOG.info("Received import for testSpecificationId={}", testSpecificationId);

        // Exactly one JSON metadata part and one zip part are expected; two parts of one kind are
        // refused after the parts are read.
        if (parts.getParts().size() != 2) {
            throw new IllegalArgumentException("Expect exactly 2 multipart parts");
        }

        // Both start as null, so the later check can tell which part was missing and the finally
        // block closes the stream only if one was read.
        Map<String, Object> metadata = null;
        InputStream testResultStream = null;
        try {
            for (InputPart part : parts.getParts()) {
                // Because isCompatible ignores parameters, a part sent as application/json with a
                // charset parameter still counts as metadata.
                if (MediaType.APPLICATION_JSON_TYPE.isCompatible(part.getMediaType())) {
                    // The anonymous GenericType subclass keeps the target type available at
                    // runtime, so RESTEasy can choose a reader that parses the JSON body into a
                    // Map.
                    metadata = part.getBody(new GenericType<Map>() {
                    });
                    LOG.debug("import metadata={}", metadata);
                } else if (ZIP_TYPE.isCompatible(part.getMediaType())) {
                    testResultStream = part.getBody(new GenericType<InputStream>() {
                    });
                } else {
                    throw new IllegalArgumentException(String.format("received unsupported media type [%s] for multipart item", part.getMediaType()));
                }
            }

            if (metadata == null || testResultStream == null) {
                throw new IllegalArgumentException("Expect one JSON metadata part and one zip part");
            }
            // Event data is built before any file is extracted, so a request with bad metadata
            // fails without touching the disk.
            BaseTestSpecification testSpecification = testSpecifications.getById(testSpecificationId);
            Map<String, Object> eventData = buildEventData(testSpecification, metadata);
            // A new random id identifies this run; it is passed to the importer and returned to
            // the caller as {"testRunId": "..."}.
            UUID testRunId = UUID.randomUUID();
            processTestRunData(testSpecification, testRunId, eventData, testResultStream);
            JSONObject response = new JSONObject();
            response.accumulate("testRunId", testRunId.toString());
            return ok(response.toString()).build();
        } catch (CannotRewriteHistoryException e) {
            LOG.warn("", e);
        } catch (AlreadyImportedException e) {
            LOG.warn("", e);
        } finally {
            // Runs on success and on every exception, including validation failures, so the
            // uploaded zip stream is released in each case.
            if (testResultStream != null) {
                testResultStream.close();
            }
        }

        return notModified().build();
    }

    /**
     * Before the cast, the specification's declared type is checked with Type.instanceOf, which
     * also accepts subtypes of the requested class.
     */
    private PassiveTestSpecification getPassiveTestSpecification(String testSpecificationId) {
        BaseTestSpecification baseTestSpecification = testSpecifications.getById(testSpecificationId);
        if (!baseTestSpecification.getType().instanceOf(Type.valueOf(PassiveTestSpecification.class))) {
            throw new IllegalArgumentException(String.format("Test Specification with id [%s] is not a subtype of xlt.PassiveTestSpecification", testSpecificationId));
        }
        return (PassiveTestSpecification) baseTestSpecification;
    }

    private ActiveTestSpecification getActiveTestSpecification(String testSpecificationId) {
        BaseTestSpecification baseTestSpecification = testSpecifications.getById(testSpecificationId);
        if (!baseTestSpecification.getType().instanceOf(Type.valueOf(ActiveTestSpecification.class))) {
            throw new IllegalArgumentException(String.format("Test Specification with id [%s] is not a subtype of xlt.ActiveTestSpecification", testSpecificationId));
        }
        return (ActiveTestSpecification) baseTestSpecification;
    }

    /**
     * An empty expected set means any non-null value is accepted.
     */
    private String getRequiredValue(Map<String, Object> data, String key) {
        return getValue(data, key, Collections.<String>emptySet(), true);
    }

    private String getRequiredValue(Map<String, Object> data, String key, Set<String> expected) {
        return getValue(data, key, expected, true);
    }

    /**
     * Each key that passes its checks is removed from the map, which lets buildEventData find
     * properties nobody consumed. A value that is not a String triggers the ClassCastException
     * branch and becomes an IllegalArgumentException naming the key. The expected-value check is
     * case-sensitive, so "success" is refused where SUCCESS is expected.
     */
    private String getValue(Map<String, Object> data, String key, Set<String> expected, boolean required) {
        try {
            String value = (String) data.get(key);
            if (required && value == null) {
                throw new IllegalArgumentException(String.format("expected a value for [%s] in request", key));
            }
            if (!expected.isEmpty() && !expected.contains(value)) {
                throw new IllegalArgumentException(String.format("expected one of [%s] for [%s] in request", expected.toString(), key));
            }
            data.remove(key);
            return value;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(String.format("unexpected value while looking up [%s] in request: %s", key, e.getMessage()));
        }
    }

    private String capitalize(String s) {
        // Empty input is returned unchanged because substring(0, 1) would throw on it; for
        // example, "jobName" becomes "JobName".
        if (s.isEmpty())
            return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Validates the request metadata and maps it to event keys, consuming the input map as it
     * goes. For example, jobName "nightly" becomes ciJobName "nightly", buildResult "FAILURE"
     * becomes ciBuildResult, and buildParameters {"branch": "main"} becomes buildParameterBranch
     * "main"; the specification's name is added as testSpecification. A missing required key, an
     * unexpected buildResult or any leftover key raises IllegalArgumentException.
     */
    @VisibleForTesting
    Map<String, Object> buildEventData(BaseTestSpecification testSpecification, Map<String, Object> input) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("testSpecification", testSpecification.getName());
        eventData.put("source", getRequiredValue(input, "source"));

        eventData.put("ciBuildResult", getRequiredValue(input, "buildResult", Sets.newHashSet("SUCCESS", "FAILURE")));

        String[] requiredProperties = {
                "serverUrl", "buildNumber", "jobUrl", "jobName", "buildUrl", "executedOn"
        };

        for (String property : requiredProperties) {
            // Each required property gets a ci prefix: serverUrl becomes ciServerUrl and
            // executedOn becomes ciExecutedOn.
            String eventKey = "ci" + capitalize(property);
            eventData.put(eventKey, getRequiredValue(input, property));
        }

        if (input.containsKey("buildParameters")) {
            // Parameters are copied entry by entry; keys that differ only in the case of their
            // first letter, such as branch and Branch, map to the same event key, and whichever
            // entry is iterated last wins.
            Map<String, String> buildParameters = (Map<String, String>) input.get("buildParameters");
            for (Map.Entry<String, String> entry : buildParameters.entrySet()) {
                eventData.put("buildParameter" + capitalize(entry.getKey()), entry.getValue());
            }
            // Removed so that it is not reported as an extra property below.
            input.remove("buildParameters");
        }

        // Anything getValue did not consume is unexpected, so the whole request is refused; the
        // message lists each leftover as [key=value] on its own line.
        if (!input.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append("Extra properties encountered in import request: ");
            for(Map.Entry<String, Object> entry: input.entrySet()) {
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

    /**
     * The temporary directory lasts only as long as the import: it is created here, passed to the
     * importer, and removed in the finally block whether the import succeeds or throws.
     */
    private void processTestRunData(BaseTestSpecification testSpecification, UUID testRunId, final Map<String, Object> metadata, InputStream data) throws IOException, ImportException {
        File localWorkspaceDirectory = null;
        try {
            localWorkspaceDirectory = extractZipInputStreamToTempLocalWorkspaceDirectory(data);

            importer.importLatestResults(testSpecification, testRunId, LocalFile.valueOf(localWorkspaceDirectory), new EventHandler() {
                @Override
                public void onReceive(Event event) throws Exception {
                    // The copied event carries the request's event data, and its specification is
                    // used to find the latest stored importStarted event.
                    Event eventWithSlaveInfo = new Event(event, metadata);
                    Event latestImportStartedEvent = eventRepository.fetchLatest(eventWithSlaveInfo.getTestSpecification(), "importStarted");
                    // The ordering check runs before the insert, so if it throws, nothing is
                    // stored for that event and the exception leaves the handler.
                    TestSpecificationExecutor.checkNewEventIsModifiedAfterLatestExistingEvent(event, latestImportStartedEvent);
                    eventRepository.insert(eventWithSlaveInfo);
                }
            });
        } finally {
            if (localWorkspaceDirectory != null) {
                LOG.debug("Deleting recursively -> {}", localWorkspaceDirectory.getAbsolutePath());

                FileSystemUtils.deleteRecursively(localWorkspaceDirectory);
            }
        }
    }

    private File extractZipInputStreamToTempLocalWorkspaceDirectory(InputStream inputStream) throws IOException {
        // Guava creates a new, uniquely named directory under the system temp directory for each
        // import.
        File localWorkspaceDirectory = Files.createTempDir();

        try {
            extractZipInputStream(localWorkspaceDirectory, inputStream);
        } catch (IOException | RuntimeException e) {
            // The caller gets no directory to delete, so a failed extraction deletes its own.
            FileSystemUtils.deleteRecursively(localWorkspaceDirectory);
            // The multi-catch rethrows the original exception unchanged, so the caller still sees
            // the IOException or runtime exception raised by extraction.
            throw e;
        }

        LOG.info("Extracted zip content into: " + localWorkspaceDirectory.getAbsolutePath());

        return localWorkspaceDirectory;
    }

    /**
     * Writes each file entry under baseDir and creates parent directories as needed; directory
     * entries are skipped because parents are created for each file. The ZipInputStream is not
     * closed here, because the POST handler closes the underlying stream.
     */
    private void extractZipInputStream(File baseDir, InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        // The trailing separator stops a sibling directory from passing the prefix test: with base
        // /tmp/w1, an entry that resolves to /tmp/w12/x does not start with /tmp/w1/ and is
        // refused.
        String basePath = baseDir.getCanonicalPath() + File.separator;

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                File file = new File(baseDir, entry.getName());
                // Reject entries that would be written outside the workspace directory
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException(String.format("zip entry [%s] is outside of the target directory", entry.getName()));
                }
                LOG.debug("Copying {} into file {}", entry.getName(), file);
                Files.createParentDirs(file);
                // ByteStreams.toByteArray reads only to the end of the current entry, because
                // ZipInputStream reports end of stream there; the whole entry is held in memory
                // before it is written.
                Files.write(ByteStreams.toByteArray(zis), file);
            }
        }
    }

    /**
     * Starts importing all available results for an active test specification.
     */
    @GET
    @Path("/{testSpecificationId:.+}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTestRun(@PathParam("testSpecificationId") final String testSpecificationId, @Context final HttpServletResponse response) throws Exception {
        // These headers are set on the servlet response before the outcome is known, so they go
        // out with 200, 404 and 409 responses alike.
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");

        ActiveTestSpecification testSpecification;
        try {
            // A missing specification becomes 404; one that exists but is not an active
            // specification throws IllegalArgumentException from the type check instead.
            testSpecification = getActiveTestSpecification(testSpecificationId);
        } catch (NotFoundException e) {
            return Response.status(404).build();
        }

        try {
            final UUID runId = testSpecificationExecutor.importAllAvailableResults(testSpecification);
            // The body is built by string concatenation, as { "taskId": "<uuid>"}; a UUID's
            // characters need no JSON escaping.
            return Response.ok("{ \"taskId\": \"" + runId + "\"}").build();
        } catch (ExecutableAlreadyRunningException re) {
            // When the executor reports a run already in progress, the response is 409 Conflict
            // with the exception's message as its body.
            return Response.status(Response.Status.CONFLICT).entity(re.getMessage()).build();
        }
    }
}
