/*
 * Configuration item for a test specification to which results are pushed, adding a single test
 * tool name property to the base specification. Instances are created through the platform type
 * registered under the prefix xlt and this class's simple name, not with new.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(
        label = "Passive Test Specification",
        description = "A test specification to which an external process such as Jenkins can push results.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class PassiveTestSpecification extends BaseTestSpecification implements TestToolNameAware {
    @Property(description = "Test tool such as JMeter, FitNesse, or Cucumber.")
    private String testToolName;

    @Override
    public String getTestToolName() {
        return testToolName;
    }

    @Override
    public void setTestToolName(String testToolName) {
        this.testToolName = testToolName;
    }

    /**
     * The type name is built from the class's simple name, so renaming the class changes which
     * registered type is looked up. The given id becomes the item's id.
     */
    public static PassiveTestSpecification newTestSpecification(String id) {
        return Type
                .valueOf("xlt", PassiveTestSpecification.class.getSimpleName())
                .getDescriptor()
                .newInstance(id);
    }

    @Override
    public String toString() {
        // Includes the base class's name and title alongside the tool name.
        return MoreObjects.toStringHelper(this).add("name", getName()).add("title", getTitle()).add("testToolName", testToolName).toString();
    }
}
