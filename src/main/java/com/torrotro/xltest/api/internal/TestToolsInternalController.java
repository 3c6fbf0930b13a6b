/*
 * Lists the available test tool configurations and checks whether a host setting finds any test
 * result files. getTestTools sorts tool descriptors by label and emits each one's name, default
 * search pattern, category and type. validateHostConfiguration connects with the supplied type,
 * address and credentials through TestResultLocator and reports the found paths or an error.
 * Failures map to status codes: 400 when the lookup throws, 404 when nothing is found, and 200
 * with the paths otherwise.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.collect.ComparisonChain;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.service.TestResultLocator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/testtools")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TestToolsInternalController {
    private static final Logger LOG = LoggerFactory.getLogger(TestToolsInternalController.class);

    private final TestToolRepository testToolRepository;

    @Autowired
    public TestToolsInternalController(TestToolRepository testToolRepository) {
        this.testToolRepository = testToolRepository;
    }

    @GET
    public Response getTestTools() {
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        List<Descriptor> scriptedTestTools = testToolRepository.getTestToolConfigurations();

        // Sorting is done in place on the list returned by the repository, ordering tools by
        // label.
        Collections.sort(scriptedTestTools, (o1, o2) -> ComparisonChain.start()
                .compare(o1.getLabel(), o2.getLabel())
                .result());

        for (Descriptor testTool : scriptedTestTools) {
            // Pattern and category are read from the default values of the defaultSearchPattern
            // and category properties, so each tool descriptor needs both with non-null defaults
            // or this throws NullPointerException.
            String pattern = testTool.getPropertyDescriptor("defaultSearchPattern").getDefaultValue().toString();
            String name = testTool.getLabel();
            String category = testTool.getPropertyDescriptor("category").getDefaultValue().toString();

            jsonArrayBuilder.add(
                    Json.createObjectBuilder()
                            .add("name", name)
                            .add("pattern", pattern)
                            .add("category", category)
                            .add("type", testTool.getType().toString())
                            .build());
        }

        JsonArray jsonArray = jsonArrayBuilder.build();
        return Response.ok(jsonArray.toString()).build();
    }

    @GET
    @Path("{testTool}/paths")
    public Response validateHostConfiguration(@PathParam("testTool") String testTool,
                                              @QueryParam("type") String type,
                                              @QueryParam("address") String address,
                                              @QueryParam("username") String username,
                                              @QueryParam("password") String password,
                                              @QueryParam("path") String path,
                                              @QueryParam("pattern") String pattern) {
        Collection<OverthereFile> files;

        try {
            // A new locator is built per request; forHost sets the connection and locate searches
            // path for files matching pattern.
            files = new TestResultLocator()
                    .forHost(type, address, username, password)
                    .locate(path, pattern);
        } catch (Exception e) {
            // The exception is passed as the last argument after the placeholders, so SLF4J logs
            // its stack trace too.
            LOG.info("Unable to validate host configuration. Type: {}, address: {}, username: {}, path: {}, testtool: {}",
                    type, address, username, path, testTool, e);
            // The error text falls back to toString when the exception has no message, since
            // JsonObjectBuilder.add rejects a null value.
            JsonObject json = Json.createObjectBuilder().add("error", e.getMessage() != null ? e.getMessage() : e.toString()).build();
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(json.toString())
                    .build();
        }

        // A null result and an empty collection are treated alike as no results found.
        if (files == null || files.isEmpty()) {
            JsonObject json = Json.createObjectBuilder()
                    .add("error", String.format("No test results found in path %s", path))
                    .build();
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(json.toString())
                    .build();
        }

        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        // The response body has the form {"paths": [...]}, listing each found file's path.
        files.stream().map(OverthereFile::getPath).forEach(jsonArrayBuilder::add);
        JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
        jsonBuilder.add("paths", jsonArrayBuilder.build());
        JsonObject jsonObject = jsonBuilder.build();

        return Response.ok(jsonObject.toString()).build();
    }
}
