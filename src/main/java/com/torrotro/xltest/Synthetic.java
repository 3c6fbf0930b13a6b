package com.torrotro.xltest;

import com.torrotro.xltest.domain.Dashboard;

import java.util.UUID;

/**
 * The CI types that live in a directory of their own, with the ids the code builds for them: a
 * project is "Configuration/Projects/<id>", its specifications "<project id>/<name>", a dashboard
 * "Configuration/Dashboards/<id>" and its tiles "<dashboard id>/<name>".
 */
public enum Synthetic {
    PROJECT("xlt.Project", "Configuration/Projects"),
    DASHBOARD("xlt.Dashboard", "Configuration/Dashboards"),
    TAG("xlt.Tag", "Configuration/Tags");

    public final String name;
    public final String jcrDirectory;

    Synthetic(String name, String jcrDirectory) {
        this.name = name;
        this.jcrDirectory = jcrDirectory;
    }

    /**
     * Takes a bare project id, not a full path; passing "Configuration/Projects/x" would put the
     * directory in the id twice.
     */
    public static String createProjectId(String projectId) {
        return PROJECT.jcrDirectory + "/" + projectId;
    }

    public static String createNewProjectId() {
        return createProjectId(UUID.randomUUID().toString());
    }

    /**
     * Example: project "p1" and name "spec" give "Configuration/Projects/p1/spec".
     */
    public static String createSpecificationForProjectId(String projectId, String specificationName) {
        return createProjectId(projectId) + "/" + specificationName;
    }

    public static String createNewSpecificationForProjectId(String projectId) {
        return createSpecificationForProjectId(projectId, UUID.randomUUID().toString());
    }

    public static String createNewDashboardId() {
        return DASHBOARD.jcrDirectory + "/" + UUID.randomUUID();
    }

    /**
     * Tile ids sit directly below the dashboard's full id, so the dashboard must already have its
     * id.
     */
    public static String createNewDashboardTileId(Dashboard dashboard) {
        return dashboard.getId() + "/" + UUID.randomUUID();
    }
}
