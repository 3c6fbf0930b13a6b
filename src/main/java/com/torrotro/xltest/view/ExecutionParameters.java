package com.torrotro.xltest.view;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What a caller sends to execute a specification, read from JSON such as
 * {"commandLine": "mvn test -P{{profile}}", "hostId": "Infrastructure/local", "parameters": {"profile": "ci"}};
 * every member is optional.
 */
public class ExecutionParameters {

    private final String commandLine;
    private final String hostId;
    private final Map<String, Object> parameters;

    @SuppressWarnings("unchecked")
    public ExecutionParameters(Map<String, Object> json) {
        this.commandLine = (String) json.get("commandLine");
        this.hostId = (String) json.get("hostId");
        // A commandLine or hostId that is not a string throws ClassCastException above. The entry
        // types of this map are not checked.
        Map<String, Object> parameters = (Map<String, Object>) json.get("parameters");
        // The copy keeps later changes to the JSON map out. A missing map becomes an empty map
        // that cannot be modified.
        this.parameters = parameters == null ? Collections.<String, Object>emptyMap() : new HashMap<>(parameters);
    }

    /**
     * True when every parameter of the request has a value here, and a command line and host are
     * given where the request has none.
     */
    public boolean satisfies(ExecutionParameterRequest request) {
        // Either side may supply the command line, and an empty string counts as absent.
        if (Strings.isNullOrEmpty(request.getCommandLine()) && Strings.isNullOrEmpty(commandLine)) {
            return false;
        }
        if (Strings.isNullOrEmpty(request.getHostId()) && Strings.isNullOrEmpty(hostId)) {
            return false;
        }
        // A parameter mapped to null counts as missing, while an empty string counts as given.
        // Extra parameters here are ignored.
        return request.getParameters().keySet().stream().allMatch(name -> parameters.get(name) != null);
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getHostId() {
        return hostId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
