// Stand-in for the platform's CI repository seen by plugins: only the members this project calls.
package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public interface Repository {
    /**
     * Throws the platform's NotFoundException when no CI has the id.
     */
    <T extends ConfigurationItem> T read(String id);

    boolean exists(String id);
}
