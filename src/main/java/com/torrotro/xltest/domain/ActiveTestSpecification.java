/*
 * Configuration item for a specification whose results are on a host: the host, working directory
 * and search pattern together locate the result files. getRemotePath reaches the host through its
 * connection and resolves the working directory on it.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereFile;

/**
 * A test specification whose results the server fetches itself from a directory on a host.
 */
@Metadata(
        label = "Active Test Specification",
        description = "A test specification whose results are imported from a directory on a host.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class ActiveTestSpecification extends BaseTestSpecification implements TestToolNameAware {
    @Property(description = "Test tool such as JMeter, FitNesse, or Cucumber.")
    private String testToolName;

    /**
     * Optional, but getRemotePath dereferences it, so calling that while it is null throws a
     * NullPointerException.
     */
    @Property(required = false, description = "Host that holds the test results; an executable specification may get it at execution time.")
    private Host host;

    @Property(description = "Directory on the host under which the test results are searched.")
    private String workingDirectory;

    @Property(description = "Pattern of the result files, relative to the working directory.", defaultValue = "**/*")
    private String searchPattern;

    @Override
    public String getTestToolName() {
        return testToolName;
    }

    @Override
    public void setTestToolName(String testToolName) {
        this.testToolName = testToolName;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    /**
     * The working directory on the host, through a new connection that the caller leaves open.
     */
    public OverthereFile getRemotePath() {
        return host.getConnection().getFile(workingDirectory);
    }

    @Override
    public String toString() {
        // Leaves out the host and the search pattern, so two specifications that differ only in
        // those print the same.
        return MoreObjects.toStringHelper(this).add("name", getName()).add("title", getTitle()).add("testToolName", testToolName)
                .add("workingDirectory", workingDirectory).toString();
    }
}
