/*
 * Manages test specifications nested under a project: create, list, read, update and delete, plus
 * a read of a specification's qualification. Each method delegates to TestSpecificationService.
 * Reads and writes of one specification return TestSpecificationResponse with the entity token as
 * ETag, and update and delete forward the client's ETag header to the service. Create always makes
 * a passive specification through createPassiveTestSpecification.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.xltest.api.v1.dto.TestSpecificationRequest;
import com.torrotro.xltest.api.v1.dto.TestSpecificationResponse;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.service.TestSpecificationService;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/projects")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TestSpecificationController {

    private final TestSpecificationService testSpecificationService;

    @Autowired
    public TestSpecificationController(TestSpecificationService testSpecificationService) {
        this.testSpecificationService = testSpecificationService;
    }

    @POST
    @Path("/{projectId}/testspecifications")
    public Response createTestSpecificationForProject(@PathParam("projectId") String projectId,
                                                      TestSpecificationRequest request) throws URISyntaxException {

        // Both the project id and the request body go to the service; the controller does no
        // checking of its own.
        BaseTestSpecification newSpec = testSpecificationService.createPassiveTestSpecification(projectId, request);

        final TestSpecificationResponse response = TestSpecificationResponse.createFrom(newSpec);
        // Location uses the new specification's name: project P1 and name spec7 give
        // /api/v1/projects/P1/testspecifications/spec7, and any character illegal in a URI throws
        // URISyntaxException.
        return Response.status(201)
                .header("ETag", newSpec.get$token())
                .entity(response)
                .location(new URI(String.format("%s/projects/%s/testspecifications/%s", "/api/v1", projectId, newSpec.getName())))
                .build();
    }

    @GET
    @Path("/{projectId}/testspecifications")
    public Response getTestSpecificationsStatusesForProject(@PathParam("projectId") String projectId, @QueryParam("title") String title) throws JSONException {
        // The optional title filter is null when absent and goes straight to the service, whose
        // result becomes the entity; unlike the single read, no ETag is set.
        return Response.status(200).entity(testSpecificationService.getTestSpecifications(projectId, title)).build();
    }

    @GET
    @Path("/{projectId}/testspecifications/{testSpecificationId}")
    public Response getTestSpecification(@PathParam("projectId") String projectId, @PathParam("testSpecificationId") String testSpecificationId) throws JSONException {
        // Both path ids are passed. The token returned as ETag is what the update and delete
        // endpoints take back through the ETag request header.
        BaseTestSpecification testSpec = testSpecificationService.getSpecificationForProject(projectId, testSpecificationId);

        return Response.status(200)
                .header("ETag", testSpec.get$token())
                .entity(TestSpecificationResponse.createFrom(testSpec))
                .build();
    }

    @DELETE
    @Path("/{projectId}/testspecifications/{testSpecificationId}")
    public Response deleteTestSpecification(@PathParam("projectId") String projectId, @PathParam("testSpecificationId") String testSpecificationId,
                                            @QueryParam("force") boolean force, @HeaderParam("ETag") String eTag) {
        // force defaults to false when omitted; success is a bodiless 204.
        testSpecificationService.deleteTestSpecification(projectId, testSpecificationId, force, eTag);
        return Response.noContent().build();
    }

    @PUT
    @Path("/{projectId}/testspecifications/{testSpecificationId}")
    public Response updateSpecificationForProject(@PathParam("projectId") String projectId,
                                                  @PathParam("testSpecificationId") String testSpecificationId,
                                                  @HeaderParam("ETag") String eTag,
                                                  TestSpecificationRequest request) throws URISyntaxException {

        // Replies 200 with the same ETag and Location shape as create, built from the updated
        // entity, so a name change shows in the new Location.
        final BaseTestSpecification newSpec = testSpecificationService.updateTestSpecification(projectId, testSpecificationId, request, eTag);

        final TestSpecificationResponse response = TestSpecificationResponse.createFrom(newSpec);
        return Response.status(200)
                .header("ETag", newSpec.get$token())
                .entity(response)
                .location(new URI(String.format("%s/projects/%s/testspecifications/%s", "/api/v1", projectId, newSpec.getName())))
                .build();

    }

    @Path("/{projectId}/testspecifications/{testSpecificationId}/qualifications")
    @GET
    public Response getQualificationByName(@PathParam("testSpecificationId") String testSpecification) {
        // Only the specification id is used, in the same service call that the query-parameter
        // route in QualificationController makes, so both routes give the same Response.
        return testSpecificationService.getQualificationForTestSpec(testSpecification);
    }
}
