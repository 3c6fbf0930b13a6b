// Stand-in for the platform's metadata service: only the members this project calls.
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.MetadataService;

public class MetadataServiceImpl implements MetadataService {
}
