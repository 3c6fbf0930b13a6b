// Stand-in for the platform's repository metadata: only the members this project calls.
package com.torrotro.deployit.repository;

/** Facts about the repository itself. */
public interface RepositoryMetadataService {
    /** A random id given to the repository when it is first asked for, the same ever after. */
    String getRepositoryId();
}
