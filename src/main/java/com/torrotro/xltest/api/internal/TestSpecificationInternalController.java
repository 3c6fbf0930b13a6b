/*
 * Serves test specification data to the web client: the raw list, one specification, its report
 * descriptors and its recent run ids. It also gives a display-oriented summary of every
 * specification and a server-sent event stream of status. The extended summary joins each
 * specification with its parent project, its qualification descriptor and, for tool-based
 * specifications, its test tool configuration, keyed by specification name. The status endpoint
 * writes straight to the servlet response instead of returning a Response.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.domain.TestToolFactory;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.serialize.TestSpecificationStatusStream;
import com.torrotro.xltest.utils.JcrUtils;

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
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/testspecifications")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TestSpecificationInternalController {
    private TestSpecificationRepository testSpecificationRepository;
    private ProjectRepository projectRepository;
    private final TestToolRepository testToolRepository;
    private TestSpecificationStatusStream testSpecificationStatusStream;
    private final TestRunsRepository testRunsRepository;


    @Autowired
    public TestSpecificationInternalController(TestSpecificationRepository testSpecificationRepository, ProjectRepository projectRepository,
                                               TestToolRepository testToolRepository,
                                               TestSpecificationStatusStream testSpecificationStatusStream,
                                               TestRunsRepository testRunsRepository) {
        this.testSpecificationRepository = testSpecificationRepository;
        this.projectRepository = projectRepository;
        this.testSpecificationStatusStream = testSpecificationStatusStream;
        this.testToolRepository = testToolRepository;
        this.testRunsRepository = testRunsRepository;
    }

    @GET
    @Path("/")
    public Response getTestSpecificationsStatusesForProject() {
        // The anonymous GenericEntity subclass keeps the List<BaseTestSpecification> element type
        // at runtime so the JSON provider can serialize the list.
        return Response.ok(new GenericEntity<List<BaseTestSpecification>>(testSpecificationRepository.getAll()) {}).build();
    }

    @GET
    @Path("/extended")
    public Response getTestSpecificationsForDisplay() {
        List<BaseTestSpecification> testSpecifications = testSpecificationRepository.getAll();

        JSONObject result = new JSONObject();

        // Entries are keyed by spec.getName(), so two specifications with the same name leave only
        // the later one in the result.
        for (BaseTestSpecification spec: testSpecifications) {
            JSONObject tjs = new JSONObject();
            tjs.put("id", spec.getName());
            tjs.put("title", spec.getTitle());
            tjs.put("type", spec.getType().toString());

            // The qualification block appears only when the specification has a qualification
            // type; its description comes from the qualification's type descriptor.
            if(spec.hasQualificationType()) {
                JSONObject qjs = new JSONObject();
                qjs.put("type", spec.getQualificationType());
                qjs.put("description", spec.getQualification().getType().getDescriptor().getDescription());
                tjs.put("qualification", qjs);
            }

            // The project is looked up by the JCR parent id of the specification's id, then
            // summarized as id, title and type.
            String projectId = JcrUtils.getParentId(spec.getId());
            Project project = projectRepository.getProject(projectId);
            JSONObject pjs = new JSONObject();
            pjs.put("id", project.getName());
            pjs.put("title", project.getTitle());
            pjs.put("type", project.getType().toString());
            tjs.put("project", pjs);

            // Only specifications implementing TestToolNameAware get a testTool block, resolved by
            // tool name from the stored tool configurations.
            if(spec instanceof TestToolNameAware) {
                String testToolName = ((TestToolNameAware) spec).getTestToolName();
                TestToolFactory testTool = testToolRepository.findTestToolConfigurationByName(testToolName);
                JSONObject ttjs = new JSONObject();
                ttjs.put("name", testTool.getName());
                ttjs.put("category", testTool.getCategory());
                ttjs.put("defaultSearchPattern", testTool.getDefaultSearchPattern());
                tjs.put("testTool", ttjs);
            }

            result.put(spec.getName(), tjs);
        }

        return Response.ok(result).build();
    }

    /**
     * This single-segment template does not match ids with slashes, unlike the .+ template on the
     * reports endpoint.
     */
    @GET
    @Path("/{testSpecificationId}")
    public Response getTestSpecification(@PathParam("testSpecificationId") String testSpecificationId) {
        return Response.ok(testSpecificationRepository.getById(testSpecificationId)).build();
    }

    @GET
    @Path("/{testSpecificationName:.+}/reports")
    public Response findReportsForTestSpecification(@PathParam("testSpecificationName") String testSpecificationId) {
        List<Descriptor> reportsForTestSpecification = testSpecificationRepository.findReportsForTestSpecification(testSpecificationId);
        return Response.ok().entity(new GenericEntity<List<Descriptor>>(reportsForTestSpecification) {}).build();
    }

    @GET
    @Path("/{testSpecificationId}/status")
    @Produces("text/event-stream")
    public void getTestSpecificationsStatusFeed(@PathParam("testSpecificationId") String testSpecificationId, @Context HttpServletResponse response) throws Exception {
        // Content type, encoding and headers are set before getWriter, since the servlet API
        // ignores a character encoding set after the writer is obtained; the writer is then handed
        // to TestSpecificationStatusStream, which writes the events.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");
        PrintWriter writer = response.getWriter();
        testSpecificationStatusStream.getSpecificationStatus(testSpecificationId, writer);
    }

    @GET
    @Path("/{testSpecificationId}/testruns")
    public Response getTestRuns(@PathParam("testSpecificationId") String testSpecificationId) {
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        // Only the ids of the previous runs are returned, asking the repository for 10 runs.
        testRunsRepository.getPreviousRuns(testSpecificationId, 10).forEach(run -> jsonArrayBuilder.add(run.getId()));
        return Response.ok(jsonArrayBuilder.build().toString()).build();
    }
}
