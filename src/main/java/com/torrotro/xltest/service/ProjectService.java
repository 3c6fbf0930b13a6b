/*
 * Creates, lists, reads, updates and deletes projects through ProjectRepository. Update and delete
 * can be made conditional by passing an eTag, which must equal the project's current $token or the
 * call fails with ItemConflictException. Delete also refuses a project that still has test
 * specifications, unless forced.
 */
package com.torrotro.xltest.service;

import com.google.common.base.Strings;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.deployit.repository.ItemInUseException;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.api.v1.dto.ProjectRequest;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.repository.ProjectRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectService {

    private final ProjectRepository projectRepository;

    @Autowired
    public ProjectService(ProjectRepository projectRepository) {
        this.projectRepository = projectRepository;
    }

    public Project createProject(ProjectRequest project) {
        // The project id is derived from a fresh random UUID through Synthetic.createProjectId,
        // and only the title is taken from the request.
        final String id = UUID.randomUUID().toString();
        Project newProject = Project.newProject(Synthetic.createProjectId(id));
        newProject.setTitle(project.getTitle());
        return projectRepository.createProject(newProject);
    }

    public List<Project> getProjects(String title) {
        Map<String, String> params = new HashMap<>();
        // A null or empty title adds no filter, so the repository receives an empty parameter map.
        if (!Strings.isNullOrEmpty(title)) {
            params.put("title", title);
        }
        return projectRepository.getProjects(params);
    }

    public Project getProject(String projectId) {
        // Validation runs first, so a missing id is reported by the repository's check instead of
        // by the read.
        projectRepository.validateProjectExists(projectId);
        return projectRepository.getProject(projectId);
    }

    public void deleteProject(String projectId, boolean force, String eTag) {
        // The freshness check runs only when an eTag is given. Without force, a project holding
        // any test specification is refused; force skips that check and is passed on to the
        // repository.
        if (eTag != null) {
            Project project = projectRepository.getProject(projectId);
            assertProjectIsFresh(project, eTag);
        }
        if (!force && !projectRepository.getTestSpecifications(projectId).isEmpty()) {
            throw new ItemInUseException("Project with id '%s' can not be deleted: it contains test specifications.", projectId);
        }
        projectRepository.delete(projectId, force);
    }

    public Project updateProject(String projectId, ProjectRequest projectRequest, String eTag) {
        projectRepository.validateProjectExists(projectId);

        Project project = projectRepository.getProject(projectId);
        assertProjectIsFresh(project, eTag);

        project.setTitle(projectRequest.getTitle());
        projectRepository.update(project);

        // Re-reads the stored project so the response carries the state as saved, including its
        // current token.
        return getProject(projectId);
    }

    private void assertProjectIsFresh(Project project, String eTag) {
        // A null eTag always passes, so conditional updates and deletes are opt-in for callers.
        if (eTag != null && !eTag.equals(project.get$token())) {
            throw new ItemConflictException("Project with id '%s' has been updated since you read it. Please reload the project.", project.getName());
        }
    }

}
