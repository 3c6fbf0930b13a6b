package com.torrotro.xltest.view;

import java.util.Map;
import java.util.Set;

/**
 * What an execution needs from the caller: the command line and host id it already has (null when
 * missing, "super" for a set, whose children bring their own) and the names of the parameters of its
 * command line, each with the values known for it.
 */
public class ExecutionParameterRequest {

    private final String commandLine;
    private final String hostId;
    /**
     * Keys are parameter names. ExecutionParameters.satisfies checks only the keys, never the
     * value sets.
     */
    private final Map<String, Set<String>> parameters;

    /**
     * The map is stored as given, so later changes by the caller show through getParameters.
     */
    public ExecutionParameterRequest(String commandLine, String hostId, Map<String, Set<String>> parameters) {
        this.commandLine = commandLine;
        this.hostId = hostId;
        this.parameters = parameters;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getHostId() {
        return hostId;
    }

    public Map<String, Set<String>> getParameters() {
        return parameters;
    }
}
