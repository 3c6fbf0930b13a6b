// Stand-in for the platform's repository settings: only the members this project calls.
package com.torrotro.xlplatform.repository;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import javax.jcr.Credentials;
import javax.jcr.SimpleCredentials;

/**
 * Name, admin login and ModeShape configuration of the JCR repository.
 */
public class XlRepositoryConfig {
    private static final String ADMIN_USER = "admin";

    private final String repositoryName;
    private final Supplier<char[]> adminPasswordSupplier;
    private final RepositoryConfigurationSource configurationSource;

    public XlRepositoryConfig(String repositoryName, Supplier<char[]> adminPasswordSupplier, RepositoryConfigurationSource configurationSource) {
        this.repositoryName = repositoryName;
        this.adminPasswordSupplier = adminPasswordSupplier;
        this.configurationSource = configurationSource;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public RepositoryConfigurationSource getConfigurationSource() {
        return configurationSource;
    }

    /** The admin's credentials; absent when no password is configured. */
    public Optional<Credentials> credentials() {
        char[] password = adminPasswordSupplier == null ? null : adminPasswordSupplier.get();
        return password == null ? Optional.<Credentials>absent() : Optional.<Credentials>of(new SimpleCredentials(ADMIN_USER, password));
    }
}
