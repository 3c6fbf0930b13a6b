// Stand-in for the platform's static repository access: only the members this project calls.
package com.torrotro.deployit.repository;

/** Gives code outside Spring the repository of the running context. */
public class RepositoryServiceHolder {
    private static RepositoryService repositoryService;

    public RepositoryServiceHolder(RepositoryService repositoryService) {
        RepositoryServiceHolder.repositoryService = repositoryService;
    }

    public static RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
