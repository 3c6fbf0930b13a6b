// Stand-in for the platform's plugin view of the CI repository: only the members this project calls.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;

/** The plugin-facing Repository over a RepositoryService; the project gives it no work folder. */
public class RepositoryAdapter implements Repository {
    private final RepositoryService repositoryService;

    public RepositoryAdapter(RepositoryService repositoryService, Validator validator, WorkDir workDir) {
        this.repositoryService = repositoryService;
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return repositoryService.read(id);
    }

    @Override
    public boolean exists(String id) {
        return repositoryService.exists(id);
    }
}
