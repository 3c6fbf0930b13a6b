// Stand-in for the platform's plugin view of the CI repository: only the members this project calls.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;

/** The plugin-facing Repository over a RepositoryService; reads use the work folder, when one is given. */
public class RepositoryAdapter implements Repository {
    private final RepositoryService repositoryService;
    private final Validator validator;
    private final WorkDir workDir;

    public RepositoryAdapter(RepositoryService repositoryService, Validator validator, WorkDir workDir) {
        this.repositoryService = repositoryService;
        this.validator = validator;
        this.workDir = workDir;
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return repositoryService.read(id, workDir);
    }

    @Override
    public boolean exists(String id) {
        return repositoryService.exists(id);
    }
}
