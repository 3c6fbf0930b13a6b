/*
 * Exposes one POST endpoint that accepts a multipart/mixed upload, wraps it in an import request,
 * and hands the zip stream and metadata to the import service. It answers with the created test
 * run ids as JSON. The request object is opened and closed around the whole service call, so the
 * stream's lifetime is tied to this method.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.xltest.api.requests.ImportTestResultsRequest;
import com.torrotro.xltest.service.ImportService;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/projects")
@Produces(MediaType.APPLICATION_JSON)
@NoCache
public class ImportController {
    private static final Logger LOG = LoggerFactory.getLogger(ImportController.class);

    private final ImportService importService;

    @Autowired
    public ImportController(ImportService importService) {
        this.importService = importService;
    }

    @POST
    @Path("/{projectId}/testspecifications/{testSpecificationId}/testruns")
    @Consumes("multipart/mixed")
    public Response importTestResults(@PathParam("testSpecificationId") String testSpecificationId,
                                                MultipartInput parts, @Context HttpServletRequest request) throws Exception {

        // Construction throws IllegalArgumentException for a malformed upload before the service
        // is reached.
        try (ImportTestResultsRequest importTestResultsRequest = new ImportTestResultsRequest(parts)){

            importTestResultsRequest.validateMetadata();

            LOG.info("Received import for testSpecificationId={}", testSpecificationId);

            InputStream inputStream = importTestResultsRequest.getInputStream();
            // toBlocking().first() holds the request thread until the service's observable emits
            // its first list of ids. Only afterwards does try-with-resources close the zip stream.
            // An observable that completes without emitting makes first() throw.
            JSONObject result = importService.importTestResultsFromZIPInputStream(
                    testSpecificationId,
                    inputStream,
                    importTestResultsRequest.getMetadata()).map(this::makeJsonResponse).toBlocking().first();

            return Response.ok(result.toString()).build();
        }
    }

    /**
     * Wraps the ids under one key, e.g. [a, b] becomes {"testRunId":["a","b"]}. The checked
     * JSONException is rethrown unchecked so this method can be used as a map function.
     */
    private JSONObject makeJsonResponse(List<String> testRunIds) {
        try {
            JSONObject resp = new JSONObject();
            resp.put("testRunId", testRunIds);
            return resp;
        } catch (JSONException e) {
            throw new RuntimeException("Could not form JSON", e);
        }
    }
}
