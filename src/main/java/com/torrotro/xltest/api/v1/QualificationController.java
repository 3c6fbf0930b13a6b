/*
 * Answers GET /api/v1/qualifications for a test specification id given as a query parameter, and
 * returns the service's Response unchanged when one is given.
 */
package com.torrotro.xltest.api.v1;

import com.google.common.base.Strings;
import com.torrotro.xltest.service.TestSpecificationService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/qualifications")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class QualificationController {

    public static final String MESSAGE = "message";
    public static final String RESULT = "result";
    private static final String STATUS = "status";

    private final TestSpecificationService testSpecificationService;

    @Autowired
    public QualificationController(TestSpecificationService testSpecificationService) {
        this.testSpecificationService = testSpecificationService;
    }

    @Path("/")
    @GET
    public Response getQualificationByName(@QueryParam("testSpecification") String testSpecification,
                                           @Context UriInfo uriInfo) {
        // Null and empty are both rejected before the service is called, with a fixed error map
        // built here instead of an exception.
        if (Strings.isNullOrEmpty(testSpecification)) {
            // LinkedHashMap keeps message, status and error_code in insertion order in the
            // serialized body.
            Map<String, String> result = new LinkedHashMap<>();
            result.put(MESSAGE, "A test specification is required in the testSpecification query parameter");
            result.put(STATUS, "400");
            result.put("error_code", "object.not.found");
            return Response.status(Response.Status.NOT_FOUND).entity(result).build();
        }
        // No further check happens here: a blank but non-empty value such as a single space passes
        // through to the service.
        return testSpecificationService.getQualificationForTestSpec(testSpecification);
    }
}
