/*
 * Builds the JSON view of a project for the v1 API. createFrom copies a project's name and title
 * into a fresh response. The list overload maps each project in input order, so an empty list
 * gives an empty list.
 */
package com.torrotro.xltest.api.v1.dto;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.domain.Project;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * With NON_NULL inclusion, a project whose title is null is serialised without a title key rather
 * than with a null value.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ProjectResponse {
    String id;
    String title;

    public static ProjectResponse createFrom(BaseConfigurationItem ci) {
        ProjectResponse response = new ProjectResponse();
        Project project = (Project) ci;

        response.id = project.getName();
        response.title = project.getTitle();

        return response;
    }

    public static List<ProjectResponse> createFrom(List<Project> baseList) {
        List<ProjectResponse> responseList = new ArrayList<>();
        for (Project item : baseList) {
            responseList.add(createFrom(item));
        }
        return responseList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
