// Stand-in for the platform's repository configuration source: only the members this project calls.
package com.torrotro.xlplatform.repository;

import java.net.URL;

import org.modeshape.jcr.RepositoryConfiguration;

/**
 * The ModeShape configuration, a JSON resource on the class path. Read lazily, so ${...} system
 * properties (xlt.data) set before the repository starts are filled in.
 */
public class RepositoryConfigurationSource {
    private final String resource;

    public RepositoryConfigurationSource(String resource) {
        this.resource = resource;
    }

    public RepositoryConfiguration read() {
        URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
        if (url == null) {
            url = RepositoryConfigurationSource.class.getClassLoader().getResource(resource);
        }
        if (url == null) {
            throw new IllegalStateException("Repository configuration " + resource + " not found on the class path");
        }
        try {
            return RepositoryConfiguration.read(url);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read repository configuration " + resource, e);
        }
    }
}
