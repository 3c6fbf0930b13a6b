// Stand-in for the platform's metadata service: only the members this project calls.
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;

public class MetadataServiceImpl implements MetadataService {
    @Override
    public List<Descriptor> listDescriptors() {
        return new ArrayList<>(DescriptorRegistry.getDescriptors());
    }

    @Override
    public Descriptor findDescriptor(Type type) {
        return DescriptorRegistry.getDescriptor(type);
    }
}
