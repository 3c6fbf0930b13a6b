/*
 * Exposes the state of a single test run and accepts events posted during a run. getTestRun
 * reports whether the run is still going and, once finished, its qualification result, as a JSON
 * string. receiveEvent stamps each incoming event with run, time, specification and sender details
 * and stores it through EventRepository.
 */
package com.torrotro.xltest.api.internal;

import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.repository.EventRepository;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/test")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TestController {
    private static final Logger LOG = LoggerFactory.getLogger(TestController.class);
    private final TestRunsRepository testRunsRepository;
    private final EventRepository eventRepository;

    @Autowired
    public TestController(TestRunsRepository testRunsRepository, EventRepository eventRepository) {
        this.testRunsRepository = testRunsRepository;
        this.eventRepository = eventRepository;
    }

    /**
     * The id template allows only word characters and hyphens, so ids containing slashes do not
     * match this endpoint.
     */
    @GET
    @Path("/{testRunId:[\\w-]+}")
    public String getTestRun(@PathParam("testRunId") final String testRunId) {
        Map<String, Object> resultObject = new TreeMap<String, Object>();
        TestRun testRun = testRunsRepository.getTestRun(testRunId);
        // While the run is unfinished the result is just running:true; once finished it becomes
        // running:false plus qualification.
        resultObject.put("running", !testRun.isFinished());
        if (testRun.isFinished()) {
            resultObject.put("qualification", testRun.getQualificationResult());
        }
        return JsonProviderFactory.createProvider().toJson(resultObject);
    }

    @POST
    @Path("/{testSpecificationId}/{testRunId:.+}")
    public Response receiveEvent(@Context HttpServletRequest request, @PathParam("testSpecificationId") String testSpecificationId, @PathParam("testRunId") String testRunId, Event event) {
        LOG.info("Received event {} for run {}", event.getType(), testRunId);
        // The stored event is built from the posted one plus @runId, @createdAt in epoch
        // milliseconds, @testSpecification, and _host, the client's remote host as the servlet
        // reports it.
        eventRepository.insert(new Event(event, Event.props("@runId", testRunId, "@createdAt", System.currentTimeMillis(), "@testSpecification", testSpecificationId,
                "_host", request.getRemoteHost())));
        return Response.ok().build();
    }
}
