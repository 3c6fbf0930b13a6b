/*
 * Lists the available test tools by turning each descriptor from TestToolRepository into a
 * TestToolResponse of type, label, description, default search pattern and category, keeping the
 * repository's order.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltest.api.v1.dto.TestToolResponse;
import com.torrotro.xltest.repository.TestToolRepository;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/testtools")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TestToolsController {
    private final static Logger LOG = LoggerFactory.getLogger(TestToolsController.class);

    private final TestToolRepository testToolRepository;

    @Autowired
    public TestToolsController(TestToolRepository testToolRepository) {
        this.testToolRepository = testToolRepository;
    }

    @GET
    @Path("/")
    public Response getTestTools() {
        List<Descriptor> scriptedTestTools = testToolRepository.getTestToolConfigurations();
        List<TestToolResponse> toolList = new ArrayList<TestToolResponse>();
        for (Descriptor testTool : scriptedTestTools) {
            // Both values come from property defaults, and toString is called on them, so a null
            // default value throws NullPointerException and fails the whole request.
            String pattern = testTool.getPropertyDescriptor("defaultSearchPattern").getDefaultValue().toString();
            String category = testTool.getPropertyDescriptor("category").getDefaultValue().toString();

            toolList.add(new TestToolResponse(testTool.getType().toString(), testTool.getLabel(), testTool.getDescription(), pattern, category));
        }
        // Response.ok gives status 200 with the list, which is empty when the repository has no
        // tools.
        return Response.ok(toolList).build();
    }

}
