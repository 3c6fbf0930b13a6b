/*
 * Adds a command line and a script location to an active test specification and marks it as
 * runnable. updateExecutionProperties takes a command line and host given at run time and reports
 * whether either one changed the item. toExecutionParameterRequest scans the stored command line
 * for {{name}} placeholders, so a caller can tell which values to ask for before running.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.view.ExecutionParameterRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An active test specification that first runs its command line through its script and then
 * imports the results.
 */
@Metadata(
        label = "Executable Test Specification",
        description = "A test specification that runs a command on a host and imports the results it leaves.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class ExecutableTestSpecification extends ActiveTestSpecification implements Executable {
    /**
     * Matches {{ name }} with optional spaces inside the braces; group 1 is the name, which cannot
     * contain whitespace or '}', e.g. "mvn -P{{ profile }}" yields "profile".
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{\\{\\s*([^}\\s]+)\\s*\\}\\}");

    @Property(required = false, description = "Command line to run; {{name}} marks a parameter given at execution time.")
    private String commandLine;

    @Property(required = false, description = "Class-path location of the script that runs the command line; empty means xlt/ExecutableTestSpecification.py.")
    private String scriptLocation;

    public String getCommandLine() {
        return commandLine;
    }

    public String getScriptLocation() {
        return scriptLocation;
    }

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Override
    public boolean updateExecutionProperties(String commandLine, Host host) {
        boolean changed = false;
        // A null or empty command line keeps the stored one; only a different, non-empty value
        // counts as a change.
        if (!Strings.isNullOrEmpty(commandLine) && !commandLine.equals(this.commandLine)) {
            this.commandLine = commandLine;
            changed = true;
        }
        // Hosts are compared by id, so a different Host object with the same id is not a change; a
        // null host leaves the current one in place.
        if (host != null && (getHost() == null || !Objects.equals(host.getId(), getHost().getId()))) {
            setHost(host);
            changed = true;
        }
        return changed;
    }

    /**
     * Names each {{parameter}} of the command line, with no known values.
     */
    @Override
    public ExecutionParameterRequest toExecutionParameterRequest() {
        Map<String, Set<String>> parameters = new HashMap<>();
        if (commandLine != null) {
            Matcher matcher = PARAMETER.matcher(commandLine);
            while (matcher.find()) {
                // A name that appears twice gives one entry, because put replaces the earlier one;
                // each value set starts empty, since no known values are gathered here.
                parameters.put(matcher.group(1), new HashSet<String>());
            }
        }
        // A missing host is sent as a null id, and ExecutionParameters.satisfies then needs the
        // caller to supply a host.
        return new ExecutionParameterRequest(commandLine, getHost() == null ? null : getHost().getId(), parameters);
    }
}
