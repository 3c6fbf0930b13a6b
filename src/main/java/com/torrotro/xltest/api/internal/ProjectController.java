/*
 * Exposes projects and their test specifications as JSON REST endpoints, handing each request to
 * the project, specification and dashboard repositories injected through the constructor.
 * Project-level calls (list, create, read, update, delete with optional spec transfer) go through
 * the project repository, while specification reads, deletes and report lookups go through the
 * specification repository. Two endpoints write server-sent events straight to the servlet
 * response by passing its writer to a status stream, and a dry-run delete assembles an impact
 * preview from dashboard tiles and specification sets instead of deleting.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Function;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.serialize.CiDepth;
import com.torrotro.xltest.serialize.TestSpecificationStatusStream;
import com.torrotro.xltest.serialize.TestSpecificationTreeBuilder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.collect.Collections2.transform;
import static com.google.common.collect.ComparisonChain.start;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.sort;
import static javax.ws.rs.core.Response.noContent;
import static javax.ws.rs.core.Response.ok;
import static javax.ws.rs.core.Response.status;
import static org.springframework.util.StringUtils.hasText;

/**
 * The ".+" templates let a path parameter contain slashes, so a project name such as "a/b" is
 * captured whole; JAX-RS prefers templates with more literal characters, which keeps the
 * "/testspecifications", "/status" and "/reports" suffixes from being swallowed by the bare
 * "/{projectName:.+}" routes.
 */
@Controller
@Path("/api/internal/projects")
@Produces("application/json")
@Consumes("application/json")
@NoCache
public class ProjectController {
    private static final Pattern uuidRegex = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final Logger LOG = LoggerFactory.getLogger(ProjectController.class);

    private final ProjectRepository projectRepository;
    private final DashboardRepository dashboardRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    private final TestSpecificationTreeBuilder testSpecificationTreeBuilder;
    private final TestSpecificationStatusStream testSpecificationStatusStream;

    @Autowired
    public ProjectController(ProjectRepository projectRepository, DashboardRepository dashboardRepository, TestSpecificationRepository testSpecificationRepository, TestSpecificationTreeBuilder testSpecificationTreeBuilder, TestSpecificationStatusStream testSpecificationStatusStream) {
        this.projectRepository = projectRepository;
        this.dashboardRepository = dashboardRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testSpecificationTreeBuilder = testSpecificationTreeBuilder;
        this.testSpecificationStatusStream = testSpecificationStatusStream;
    }

    @GET
    @Path("/")
    @CiDepth(1)
    public List<Project> getProjects() {
        List<Project> projects = projectRepository.getProjects();
        sort(projects, Project.titleComparator);
        return projects;
    }

    @POST
    @Path("/")
    public Response createProject(BaseConfigurationItem item) {
        Project project = projectRepository.createProject((Project) item);
        LOG.debug("createProject: id = {}", project.getId());
        return Response.status(201).entity(project).build();
    }

    @PUT
    @Path("/{projectName:.+}")
    public void updateProject(@PathParam("projectName") String projectName, Project item) {
        projectRepository.update(item);
    }

    @GET
    @Path("/{projectName:.+}")
    public Project getProject(@PathParam("projectName") String projectName) {
        return projectRepository.getProject(projectName);
    }

    @DELETE
    @Path("/{projectName:.+}")
    public void delete(@PathParam("projectName") String projectName, @QueryParam("newProjectName") String newProjectName) {
        if (hasText(newProjectName)) {
            projectRepository.moveAllTestSpecifications(projectName, newProjectName);
        }
        projectRepository.delete(projectName);
    }

    @PUT
    @Path("/{projectName:.+}/testspecifications")
    public Response updateSpecificationForProject(@PathParam("projectName") String projectName, BaseTestSpecification item) {
        switch (projectRepository.updateSpecification(projectName, item.getName(), item)) {
            case MOVED:
                return ok().entity(item).build();
            case UPDATED:
                return noContent().build();
            default:
                // any other outcome is answered with a bad request
                return status(400).build();
        }
    }

    @POST
    @Path("/{projectName:.+}/testspecifications")
    public Response createSpecificationForProject(@PathParam("projectName") String projectName,
                                                  BaseTestSpecification item) {
        BaseTestSpecification newSpec = projectRepository.createSpecificationForProject(projectName, item);

        return status(201).entity(newSpec).build();
    }

    @GET
    @Path("/{projectName:.+}/testspecifications")
    public String getTestSpecificationsStatusesForProject(@PathParam("projectName") String projectName)
            throws org.codehaus.jettison.json.JSONException {
        return testSpecificationTreeBuilder.treeForTestSpecification(projectName).toString();
    }

    @GET
    @Path("/{projectName:.+}/testspecifications/{testSpecificationId:.+}")
    public BaseConfigurationItem getTestSpecification(@PathParam("projectName") String projectName,
                                                      @PathParam("testSpecificationId") String testSpecificationId)
            throws org.codehaus.jettison.json.JSONException {
        return testSpecificationRepository.getSpecificationForProject(projectName, testSpecificationId);
    }

    @GET
    @Path("/{projectName:.+}/status")
    @Produces("text/event-stream")
    public void getTestSpecificationsStatusesForProject(@PathParam("projectName") String projectName, @Context HttpServletResponse response)
            throws Exception {

        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");

        final PrintWriter writer = response.getWriter();
        testSpecificationStatusStream.getSpecificationStatuses(projectName, writer);
    }

    @GET
    @Path("/{projectName:.+}/testspecifications/{testSpecificationId:.+}/reports")
    public Response findReportsForTestSpecification(@PathParam("projectName") String projectName,
                                                    @PathParam("testSpecificationId") String testSpecificationId) {
        // Resolves the specification within the named project, asks for the report descriptors
        // that apply to it, and flattens each into a SimpleDescriptor sorted by title.
        BaseTestSpecification testSpecification = testSpecificationRepository.getSpecificationForProject(projectName, testSpecificationId);

        List<Descriptor> reportsForTestSpecification = testSpecificationRepository.findReportsForTestSpecification(testSpecification);

        // newArrayList copies Guava's lazy transformed view into a real list, which sort can then
        // reorder in place.
        List<SimpleDescriptor> simpleDescriptors = newArrayList(transform(reportsForTestSpecification, new Function<Descriptor, SimpleDescriptor>() {
            @Override
            public SimpleDescriptor apply(Descriptor input) {
                return new SimpleDescriptor(input);
            }
        }));

        sort(simpleDescriptors);

        return ok(simpleDescriptors).build();
    }

    @DELETE
    @Path("/{projectName:.+}/testspecifications/{testSpecificationName:.+}")
    public Response deleteTestSpecification(
            @PathParam("projectName") String projectName,
            @PathParam("testSpecificationName") String testSpecificationName,
            @QueryParam("dryRun") boolean dryRun
    ) {
        if (!dryRun) {
            testSpecificationRepository.deleteTestSpecification(projectName, testSpecificationName);
            return noContent().build();
        } else {

            // Dry run reports what depends on the specification, namely the dashboard tiles that
            // show it grouped by dashboard title and the specification sets that include it, so
            // the client can warn before deleting.
            Map<String, Object> result = new HashMap<>();
            result.put("dashboardTiles", groupByDashboard(dashboardRepository.findDashboardTilesBySpecificationName(testSpecificationName)));
            result.put("testSpecificationSets", testSpecificationRepository.findTestSpecificationSetsForSpecification(testSpecificationName));

            return ok(result).build();
        }
    }

    /**
     * Groups tiles under their dashboard's title, calling the repository once per tile to get it.
     * Example: tiles A on dashboard d1 "Main", B on d2 "Main" and C on d3 "Ops" give {"Main": [A,
     * B], "Ops": [C]}; dashboards sharing a title are merged, and each list keeps input order.
     */
    private Map<String, List<DashboardTile>> groupByDashboard(List<DashboardTile> dashboardTiles) {
        Map<String, List<DashboardTile>> result = new HashMap<>();

        for (DashboardTile dashboardTile : dashboardTiles) {
            String dashboardTitle = dashboardRepository.getById(dashboardTile.getDashboardId()).getTitle();
            if (result.get(dashboardTitle) == null) {
                result.put(dashboardTitle, new ArrayList<DashboardTile>());
            }
            result.get(dashboardTitle).add(dashboardTile);
        }

        return result;
    }

    @DELETE
    @Path("/{projectName:.+}/testspecifications/{testSpecificationName:.+}/{testSpecificationParentId:.+}")
    public void deleteTestSpecificationReferenceFromParent(@PathParam("projectName") String projectName,
                                                           @PathParam("testSpecificationName") String testSpecificationName,
                                                           @PathParam("testSpecificationParentId") String testSpecificationParentId) {
        // Removes only the link from the given parent to this specification, unlike
        // deleteTestSpecification, which takes the specification itself.
        testSpecificationRepository.deleteTestSpecificationReferenceFromParent(projectName, testSpecificationName, testSpecificationParentId);
    }

    /**
     * Response POJO
     */
    final static class SimpleDescriptor implements Comparable<SimpleDescriptor> {
        public String type;
        public String title;
        public String userFriendlyDescription;
        public String iconName;

        /**
         * The three display strings are the default values of the descriptor's "title",
         * "userFriendlyDescription" and "iconName" properties, converted with toString.
         */
        public SimpleDescriptor(Descriptor descriptor) {
            type = descriptor.getType().toString();
            title = descriptor.getPropertyDescriptor("title").getDefaultValue().toString();
            userFriendlyDescription = descriptor.getPropertyDescriptor("userFriendlyDescription").getDefaultValue().toString();
            iconName = descriptor.getPropertyDescriptor("iconName").getDefaultValue().toString();
        }

        @Override
        public int compareTo(SimpleDescriptor o) {
            // Orders by title using String natural order, which is case-sensitive, so "Zeta" sorts
            // before "alpha".
            return start().compare(title, o.title).result();
        }
    }

}
