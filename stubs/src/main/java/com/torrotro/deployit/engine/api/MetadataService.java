// Stand-in for the platform's metadata service: only the members this project calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

public interface MetadataService {
    List<Descriptor> listDescriptors();

    Descriptor findDescriptor(Type type);
}
