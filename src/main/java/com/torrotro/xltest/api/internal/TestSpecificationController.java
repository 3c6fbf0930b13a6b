/*
 * Serves read-only JSON views of test specifications across all projects: a raw list, an enriched
 * per-specification map, a single lookup, report descriptors, a recent test-run id list and a
 * server-sent event status feed. The enriched view combines three repositories, pairing each
 * specification with its parent project, derived from the specification id, and with its test tool
 * when one can be resolved.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.serialize.TestSpecificationStatusStream;
import com.torrotro.xltest.utils.TestToolUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.xltest.utils.JcrUtils.getParentId;
import static javax.ws.rs.core.Response.ok;

@Controller
@Path("/api/internal/testspecifications")
@Produces("application/json")
@Consumes("application/json")
@NoCache
public class TestSpecificationController {
    private TestSpecificationRepository testSpecificationRepository;
    private ProjectRepository projectRepository;
    private final TestToolRepository testToolRepository;
    private TestSpecificationStatusStream testSpecificationStatusStream;
    private final TestRunsRepository testRunsRepository;


    @Autowired
    public TestSpecificationController(TestSpecificationRepository testSpecificationRepository, ProjectRepository projectRepository, TestToolRepository testToolRepository, TestSpecificationStatusStream testSpecificationStatusStream, TestRunsRepository testRunsRepository) {
        this.testSpecificationRepository = testSpecificationRepository;
        this.projectRepository = projectRepository;
        this.testSpecificationStatusStream = testSpecificationStatusStream;
        this.testToolRepository = testToolRepository;
        this.testRunsRepository = testRunsRepository;
    }

    @GET
    @Path("/")
    public Response getTestSpecificationsStatusesForProject() {
        return Response.ok(testSpecificationRepository.getAll()).build();
    }

    @GET
    @Path("/extended")
    public Response getTestSpecificationsForDisplay() {
        // Builds one JSON object keyed by specification name; a later specification with the same
        // name replaces the earlier entry.
        List<BaseTestSpecification> testSpecifications = testSpecificationRepository.getAll();
        JSONObject result = new JSONObject();
        for (BaseTestSpecification spec : testSpecifications) {
            JSONObject tjs = new JSONObject();
            // The "id" field holds the specification name, not its repository id.
            tjs.put("id", spec.getName());
            tjs.put("title", spec.getTitle());
            tjs.put("type", spec.getType().toString());
            if (spec.hasQualificationType()) {
                // add qualification
                JSONObject qjs = new JSONObject();
                qjs.put("type", spec.getQualificationType());
                qjs.put("description", spec.getQualification().getType().getDescriptor().getDescription());
                tjs.put("qualification", qjs);
            }
            // get parent
            String projectId = getParentId(spec.getId());
            Project project = projectRepository.getProject(projectId);
            JSONObject pjs = new JSONObject();
            pjs.put("id", project.getName());
            pjs.put("title", project.getTitle());
            pjs.put("type", project.getType().toString());
            tjs.put("project", pjs);

            // get test tool (if exists)
            try {
                // A NotFoundException from the test-tool lookup is caught and ignored, so a
                // specification without a resolvable tool simply has no "testTool" key instead of
                // failing the whole response.
                TestTool testTool = TestToolUtils.getTestTool(testToolRepository, spec);
                JSONObject ttjs = new JSONObject();
                ttjs.put("name", testTool.getName());
                ttjs.put("category", testTool.getCategory());
                ttjs.put("defaultSearchPattern", testTool.getDefaultSearchPattern());
                tjs.put("testTool", ttjs);
            } catch (NotFoundException nfe) {
            }

            result.put(spec.getName(), tjs);
        }

        return Response.ok(result).build();

    }

    @GET
    @Path("/{testSpecificationId}")
    public Response getTestSpecification(@PathParam("testSpecificationId") String testSpecificationId) {
        return Response.ok(testSpecificationRepository.getById(testSpecificationId)).build();
    }

    @GET
    @Path("/{testSpecificationName:.+}/reports")
    public Response findReportsForTestSpecification(@PathParam("testSpecificationName") String testSpecificationId) {
        // The name from the path is passed as a string to the repository, and the raw descriptors
        // are returned unsorted, unlike the project controller's flattened, title-sorted list.
        List<Descriptor> reportsForTestSpecification = testSpecificationRepository.findReportsForTestSpecification(testSpecificationId);
        return ok().entity(reportsForTestSpecification).build();
    }

    @GET
    @Path("/{testSpecificationId}/status")
    @Produces("text/event-stream")
    public void getTestSpecificationsStatusFeed(@PathParam("testSpecificationId") String testSpecificationId,
                                                @Context HttpServletResponse response)
            throws Exception {
        // As in the project status feed, the headers and encoding are set before getWriter, and
        // the writer is handed to the status stream for this single specification.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");

        final PrintWriter writer = response.getWriter();
        testSpecificationStatusStream.getSpecificationStatus(testSpecificationId, writer);
    }

    @GET
    @Path("/{testSpecificationId}/testruns")
    public Response getTestRuns(@PathParam("testSpecificationId") String testSpecificationId) {
        // Requests previous runs with 10 as the count argument and returns only their ids,
        // serialized as a JSON array string.
        List<TestRun> previousRuns = testRunsRepository.getPreviousRuns(testSpecificationId, 10);
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        for (TestRun run : previousRuns) {
            jsonArrayBuilder.add(run.getId());
        }
        return Response.ok(jsonArrayBuilder.build().toString()).build();
    }
}
