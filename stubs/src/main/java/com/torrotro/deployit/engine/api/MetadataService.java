// Stand-in for the platform's metadata service: only the members this project calls (none: the
// project declares the bean but reads descriptors from DescriptorRegistry).
package com.torrotro.deployit.engine.api;

public interface MetadataService {
}
