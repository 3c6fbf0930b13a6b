/*
 * Provides list, read, create, update and delete endpoints for projects, each delegating to
 * ProjectService and converting the domain Project to ProjectResponse. Single-project answers go
 * through one helper that adds the project's token as an ETag header and a Location URI. Update
 * and delete pass the client's ETag header to the service unchanged.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.xltest.api.v1.dto.ProjectRequest;
import com.torrotro.xltest.api.v1.dto.ProjectResponse;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.serialize.CiDepth;
import com.torrotro.xltest.service.ProjectService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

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

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/projects")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class ProjectController {

    private final ProjectService projectService;

    @Autowired
    public ProjectController(ProjectService projectService) {
        this.projectService = projectService;
    }

    @GET
    @Path("/")
    @CiDepth(1)
    public Response getProjects(@QueryParam("title") String title) {
        // title comes from an optional query parameter and is null when absent. The service does
        // the filtering, while the sort by titleComparator happens here on the returned list
        // before conversion.
        final List<Project> projects = projectService.getProjects(title);

        return Response.status(200)
                .entity(
                        projects.stream()
                                .sorted(Project.titleComparator)
                                .map(ProjectResponse::createFrom)
                                .collect(Collectors.toList())
                ).build();
    }

    @GET
    @Path("/{projectId}")
    public Response getProject(@PathParam("projectId") String projectId) throws URISyntaxException {
        final Project project = projectService.getProject(projectId);
        return singleProjectResponse(project, 200);
    }

    @POST
    @Path("/")
    public Response createProject(ProjectRequest item) throws URISyntaxException {
        final Project project = projectService.createProject(item);
        // Returns 201 rather than 200; otherwise the answer has the same shape as a read.
        return singleProjectResponse(project, 201);
    }

    @PUT
    @Path("/{projectId}")
    public Response updateProject(@PathParam("projectId") String projectId,
                                  @HeaderParam("ETag") String eTag,
                                  ProjectRequest projectRequest) throws URISyntaxException {

        final Project project = projectService.updateProject(projectId, projectRequest, eTag);
        return singleProjectResponse(project, 200);
    }

    /**
     * The Location is built from the project name, not the path id: a project named alpha gives
     * /api/v1/projects/alpha. A name with characters illegal in a URI, such as a space, makes the
     * URI constructor throw URISyntaxException.
     */
    private Response singleProjectResponse(Project project, int status) throws URISyntaxException {
        return Response.status(status)
                .header("ETag", project.get$token())
                .entity(ProjectResponse.createFrom(project))
                .location(new URI(String.format("%s/projects/%s", "/api/v1", project.getName())))
                .build();
    }

    @DELETE
    @Path("/{projectId}")
    public Response deleteProject(@PathParam("projectId") String projectId,
                                  @QueryParam("force") boolean force,
                                  @HeaderParam("ETag") String eTag) {
        // A missing force parameter binds to false, as JAX-RS does for a primitive boolean;
        // success is a bodiless 204.
        projectService.deleteProject(projectId, force, eTag);
        return Response.noContent().build();
    }

}
