/*
 * Groups test specifications, which may include other sets, so their results can be seen together.
 * The set is executable when any direct child reports it is. Its parameters are the union, per
 * key, of the values requested by every executable child. getAllChildren flattens nested sets down
 * to their leaf specifications. Execution properties cannot be changed on a set itself.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.view.ExecutionParameterRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(description = "A group that aggregates the results of multiple test specifications", label = "Test Specification Set", versioned = false, root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class TestSpecificationSet extends BaseTestSpecification implements Executable {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationSet.class);

    /**
     * Defaults to an empty immutable list. The setter replaces the list whole.
     */
    @Property(description = "The list of test specifications this set aggregates", required = false)
    private List<BaseTestSpecification> testSpecifications = Collections.<BaseTestSpecification>emptyList();

    @Override
    public boolean isExecutable() {
        // Returns at the first executable child, and children that are not Executable are skipped.
        // Nested sets are Executable, so the check recurses into them. An empty set is not
        // executable.
        for (BaseTestSpecification baseTestSpecification : testSpecifications) {
            if (baseTestSpecification instanceof Executable) {
                Executable executable = (Executable) baseTestSpecification;
                if (executable.isExecutable()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean updateExecutionProperties(String commandLine, Host host) {
        // Always false, and both arguments are ignored.
        return false;
    }

    @Override
    public ExecutionParameterRequest toExecutionParameterRequest() {
        // Both leading request arguments are the literal super, followed by the merged parameters.
        return new ExecutionParameterRequest("super", "super", getParameters());
    }

    public Map<String, Set<String>> getParameters() {
        Map<String, Set<String>> parameters = new HashMap<>();
        for (BaseTestSpecification eachChildTestSpec : getTestSpecifications()) {
            if (eachChildTestSpec instanceof Executable) {
                ExecutionParameterRequest executionParameterRequest = ((Executable) eachChildTestSpec).toExecutionParameterRequest();
                mergeParameters(parameters, executionParameterRequest.getParameters());
            }
        }
        return parameters;
    }

    /**
     * The first value set seen for a key is stored as is, and later values for that key are added
     * into it. For example, child A {env: dev} and child B {env: qa, os: linux} merge to {env:
     * {dev, qa}, os: {linux}}.
     */
    private void mergeParameters(Map<String, Set<String>> baseParameters, Map<String, Set<String>> testSpecificationParameters) {
        for (Map.Entry<String, Set<String>> paramEntry : testSpecificationParameters.entrySet()) {
            if (baseParameters.containsKey(paramEntry.getKey())) {
                baseParameters.get(paramEntry.getKey()).addAll(paramEntry.getValue());
            } else {
                baseParameters.put(paramEntry.getKey(), paramEntry.getValue());
            }
        }
    }

    public List<BaseTestSpecification> getTestSpecifications() {
        return testSpecifications;
    }

    /**
     * Only direct children are included, in list order; nested sets are not expanded.
     */
    public List<Executable> getExecutableSpecifications() {
        return testSpecifications.stream()
                .filter(child -> child instanceof Executable)
                .map(child -> (Executable) child)
                .collect(Collectors.toList());
    }

    public void setTestSpecifications(List<BaseTestSpecification> testSpecifications) {
        this.testSpecifications = testSpecifications;
    }

    /**
     * Only leaf specifications are returned; the sets themselves are left out. Because a HashSet
     * is used, a specification reachable through several sets appears once, as judged by equals.
     */
    public Set<BaseTestSpecification> getAllChildren() {
        Set<BaseTestSpecification> allChildren = Sets.newHashSet();
        for (final BaseTestSpecification each : getTestSpecifications()) {
            if (each instanceof TestSpecificationSet) {
                allChildren.addAll(((TestSpecificationSet) each).getAllChildren());
            } else {
                allChildren.add(each);
            }
        }
        return allChildren;
    }

    /**
     * Builds the instance through the platform type descriptor rather than the constructor.
     */
    public static TestSpecificationSet newInstance(String id) {
        return Type.valueOf(TestSpecificationSet.class).getDescriptor().newInstance(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", getName())
                .add("title", getTitle())
                .add("testSpecifications", this.testSpecifications)
                .toString();
    }
}
