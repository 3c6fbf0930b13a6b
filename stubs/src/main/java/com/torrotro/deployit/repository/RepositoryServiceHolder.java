// Stand-in for the platform's static repository access: only the members this project calls
// (none but the constructor: the project reads its repository from its own SpringContextHolder).
package com.torrotro.deployit.repository;

public class RepositoryServiceHolder {
    public RepositoryServiceHolder(RepositoryService repositoryService) {
    }
}
