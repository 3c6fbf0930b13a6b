/*
 * Lists the test tool types known to the descriptor registry and creates an instance of one by its
 * type name. Virtual subtypes are filtered out, so only instantiable tool types are listed or
 * created. Each lookup walks the registry again; nothing is cached.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xltest.domain.TestToolConfiguration;
import com.torrotro.xltest.domain.TestToolFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The test tools are the concrete subtypes of xlt.TestToolConfiguration; a tool is named by its type,
 * e.g. "xlt.JUnit".
 */
@Component
public class TestToolRepository {

    public List<Descriptor> getTestToolConfigurations() {
        return DescriptorRegistry.getSubtypes(Type.valueOf(TestToolConfiguration.class)).stream()
                .map(DescriptorRegistry::getDescriptor)
                .filter(descriptor -> !descriptor.isVirtual())
                .collect(Collectors.toList());
    }

    /**
     * Compares the name with the type's full string form, such as "xlt.JUnit", and also uses it as
     * the new instance's id. An unknown name, including null, ends in NotFoundException.
     */
    public TestToolFactory findTestToolConfigurationByName(String name) {
        for (Descriptor descriptor : getTestToolConfigurations()) {
            if (descriptor.getType().toString().equals(name)) {
                return (TestToolConfiguration) descriptor.newInstance(name);
            }
        }
        throw new NotFoundException("No test tool found with name %s", name);
    }
}
