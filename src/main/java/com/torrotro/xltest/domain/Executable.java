package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.view.ExecutionParameterRequest;

/**
 * A test specification that the server can run: a single executable specification or a set of them.
 */
public interface Executable {
    String getName();

    /**
     * ExecutableTestSpecification always answers true.
     */
    boolean isExecutable();

    /**
     * Takes a command line and host given at execution time; true when that changed the item, which
     * then has to be saved.
     */
    boolean updateExecutionProperties(String commandLine, Host host);

    /**
     * Builds the request that lists what must be supplied before a run.
     */
    ExecutionParameterRequest toExecutionParameterRequest();
}
