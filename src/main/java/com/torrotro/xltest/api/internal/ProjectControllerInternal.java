/*
 * Serves internal REST endpoints for projects and the test specifications inside them, passing
 * nearly all work to the project, test specification and dashboard repositories. It covers
 * creating, reading, updating and deleting projects, and creating, updating and deleting
 * specifications under a project. It also returns a status tree as a prebuilt JSON string and
 * streams statuses as server-sent events. Report types available to a specification come back as
 * sorted SimpleDescriptor values. Deleting a specification has a dry-run mode that deletes nothing
 * and instead lists the dashboard tiles and specification sets that refer to it, grouping the
 * tiles by dashboard title.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Controller
@Path("/api/internal/projects")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@NoCache
public class ProjectControllerInternal {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectControllerInternal.class);

    private final ProjectRepository projectRepository;
    private final DashboardRepository dashboardRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    private final TestSpecificationTreeBuilder testSpecificationTreeBuilder;
    private final TestSpecificationStatusStream testSpecificationStatusStream;


    @Autowired
    public ProjectControllerInternal(ProjectRepository projectRepository, DashboardRepository dashboardRepository, TestSpecificationRepository testSpecificationRepository, TestSpecificationTreeBuilder testSpecificationTreeBuilder, TestSpecificationStatusStream testSpecificationStatusStream) {
        this.projectRepository = projectRepository;
        this.dashboardRepository = dashboardRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testSpecificationTreeBuilder = testSpecificationTreeBuilder;
        this.testSpecificationStatusStream = testSpecificationStatusStream;
    }

    /**
     * Lists projects ordered by title, optionally narrowed to those whose title equals the query
     * value exactly.
     */
    @GET
    @Path("/")
    @CiDepth(1)
    public List<Project> getProjects(@QueryParam("title") String title) {
        List<Project> projects = projectRepository.getProjects();
        // Sorts the repository's returned list in place; the filter below keeps that order.
        Collections.sort(projects, Project.titleComparator);
        // A null or empty title skips filtering and returns every project.
        if (!Strings.isNullOrEmpty(title)) {
            projects = projects.stream()
                    .filter(p -> p.getTitle().equals(title))
                    .collect(Collectors.toList());
        }
        return projects;
    }

    @POST
    @Path("/")
    public Response createProject(BaseConfigurationItem item) {
        // The request body must deserialize to a Project, or this cast throws ClassCastException;
        // the 201 response carries the project returned by the repository, including its id.
        Project project = projectRepository.createProject((Project) item);
        LOG.debug("createProject: id = {}", project.getId());
        return Response.status(Status.CREATED).entity(project).build();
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
        // Specifications are moved only when newProjectName has non-whitespace text, and the move
        // runs first, while the source project still exists.
        if (StringUtils.hasText(newProjectName)) {
            projectRepository.moveAllTestSpecifications(projectName, newProjectName);
        }
        projectRepository.delete(projectName);
    }

    @PUT
    @Path("/{projectName:.+}/testspecifications")
    public Response updateSpecificationForProject(@PathParam("projectName") String projectName, BaseTestSpecification item) {
        // MOVED answers 200 with the submitted item, UPDATED answers 204 with no body, and any
        // other outcome answers 400; the specification is identified by item.getName().
        switch (projectRepository.updateSpecification(projectName, item.getName(), item)) {
            case MOVED:
                return Response.ok().entity(item).build();
            case UPDATED:
                return Response.noContent().build();
            default:
                return Response.status(400).build();
        }
    }

    @POST
    @Path("/{projectName:.+}/testspecifications")
    public Response createSpecificationForProject(@PathParam("projectName") String projectName, BaseTestSpecification item) {
        // The 201 body is the specification returned by the repository, not the request item.
        final BaseTestSpecification newSpec = projectRepository.createSpecificationForProject(projectName, item);
        return Response.status(Status.CREATED).entity(newSpec).build();
    }

    @GET
    @Path("/{projectName:.+}/testspecifications")
    public String getTestSpecificationsStatusesForProject(@PathParam("projectName") String projectName) throws JSONException {
        // The tree is already JSON, so it is returned as a String rather than converted by the
        // framework.
        return testSpecificationTreeBuilder.treeForTestSpecification(projectName).toString();
    }

    @GET
    @Path("/{projectName:.+}/testspecifications/{testSpecificationId:.+}")
    public BaseConfigurationItem getTestSpecification(
            @PathParam("projectName") String projectName,
            @PathParam("testSpecificationId") String testSpecificationId) throws JSONException {
        return testSpecificationRepository.getSpecificationForProject(projectName, testSpecificationId);
    }

    /**
     * Streams status updates as server-sent events; the response is written directly through the
     * servlet writer, so the method returns nothing.
     */
    @GET
    @Path("/{projectName:.+}/status")
    @Produces(MediaType.SERVER_SENT_EVENTS)
    public void getTestSpecificationsStatusesForProject(@PathParam("projectName") String projectName, @Context HttpServletResponse response) throws Exception {

        response.setContentType(MediaType.SERVER_SENT_EVENTS);
        // Content type and character encoding must be set before getWriter(), because the servlet
        // API ignores an encoding set after the writer has been obtained.
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");
        PrintWriter writer = response.getWriter();

        testSpecificationStatusStream.getSpecificationStatuses(projectName, writer);
    }

    @GET
    @Path("/{projectName:.+}/testspecifications/{testSpecificationId:.+}/reports")
    public Response findReportsForTestSpecification(@PathParam("projectName") String projectName, @PathParam("testSpecificationId") String testSpecificationId) {
        BaseTestSpecification testSpecification = testSpecificationRepository.getSpecificationForProject(projectName, testSpecificationId);

        final List<Descriptor> reportsForTestSpecification = testSpecificationRepository.findReportsForTestSpecification(testSpecification);
        // Collections2.transform returns a lazy view, so it is copied into an ArrayList, which can
        // then be sorted in place.
        List<SimpleDescriptor> simpleDescriptors = Lists.newArrayList(Collections2.transform(reportsForTestSpecification, new Function<Descriptor, SimpleDescriptor>() {
            @Override
            public SimpleDescriptor apply(Descriptor input) {
                return new SimpleDescriptor(input);
            }
        }));
        // Sorted by title, then type, description and icon name, following
        // SimpleDescriptor.compareTo.
        Collections.sort(simpleDescriptors);
        return Response.ok(simpleDescriptors).build();
    }


    @DELETE
    @Path("/{projectName:.+}/testspecifications/{testSpecificationName:.+}")
    public Response deleteTestSpecification(@PathParam("projectName") String projectName,
                                            @PathParam("testSpecificationName") String testSpecificationName,
                                            @QueryParam("dryRun") boolean dryRun) {
        // A missing dryRun query parameter binds to false, so a plain DELETE really deletes and
        // answers 204.
        if (!dryRun) {
            testSpecificationRepository.deleteTestSpecification(projectName, testSpecificationName);
            return Response.noContent().build();
        } else {
            Map<String, Object> result = new HashMap<>();

            // The dry-run lookups use only the specification name, not the project, and return
            // {"dashboardTiles": {dashboard title: [tiles]}, "testSpecificationSets": ...}.
            result.put("dashboardTiles", groupByDashboard(dashboardRepository.findDashboardTilesBySpecificationName(testSpecificationName)));
            result.put("testSpecificationSets", testSpecificationRepository.findTestSpecificationSetsForSpecification(testSpecificationName));

            return Response.ok(result).build();
        }
    }

    /**
     * Groups tiles by the title of their dashboard, doing one repository lookup per tile, e.g. t1
     * and t2 on "Main" and t3 on "Nightly" give {"Main": [t1, t2], "Nightly": [t3]}; dashboards
     * with the same title share one list, and input order is kept inside each list.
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
        testSpecificationRepository.deleteTestSpecificationReferenceFromParent(projectName, testSpecificationName, testSpecificationParentId);
    }


    /**
     * A flat view of a Descriptor with public fields, used in the reports response. compareTo,
     * equals and hashCode all use the same four fields, so the sort order agrees with equality.
     */
    final static class SimpleDescriptor implements Comparable<SimpleDescriptor> {

        public String type;
        public String title;
        public String userFriendlyDescription;
        public String iconName;

        public SimpleDescriptor(Descriptor descriptor) {
            this.type = descriptor.getType().toString();
            this.title = descriptor.getLabel();
            this.userFriendlyDescription = descriptor.getDescription();
            // Expects the descriptor to declare an iconName property with a non-null default; a
            // null anywhere in this chain throws NullPointerException while the response is being
            // built.
            this.iconName = descriptor.getPropertyDescriptor("iconName").getDefaultValue().toString();
        }

        @Override
        public int compareTo(SimpleDescriptor o) {
            // ComparisonChain compares the fields by their natural order and stops at the first
            // difference, so two entries with the same title are ordered by type.
            return ComparisonChain.start()
                    .compare(this.title, o.title)
                    .compare(this.type, o.type)
                    .compare(this.userFriendlyDescription, o.userFriendlyDescription)
                    .compare(this.iconName, o.iconName)
                    .result();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SimpleDescriptor that = (SimpleDescriptor) o;
            return Objects.equals(type, that.type) &&
                    Objects.equals(title, that.title) &&
                    Objects.equals(userFriendlyDescription, that.userFriendlyDescription) &&
                    Objects.equals(iconName, that.iconName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, title, userFriendlyDescription, iconName);
        }
    }
}
