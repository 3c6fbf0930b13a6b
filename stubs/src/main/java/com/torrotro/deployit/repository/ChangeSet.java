// Stand-in for the platform's batch of repository changes: only the members this project calls.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Creates, updates, create-or-updates and deletes, applied together in this order. */
public class ChangeSet {
    private final List<ConfigurationItem> creates = new ArrayList<>();
    private final List<ConfigurationItem> updates = new ArrayList<>();
    private final List<ConfigurationItem> createOrUpdates = new ArrayList<>();
    private final List<String> deletes = new ArrayList<>();

    public ChangeSet create(ConfigurationItem... items) {
        creates.addAll(Arrays.asList(items));
        return this;
    }

    public ChangeSet update(ConfigurationItem... items) {
        updates.addAll(Arrays.asList(items));
        return this;
    }

    public ChangeSet createOrUpdate(ConfigurationItem... items) {
        createOrUpdates.addAll(Arrays.asList(items));
        return this;
    }

    public ChangeSet delete(String... ids) {
        deletes.addAll(Arrays.asList(ids));
        return this;
    }

    public List<ConfigurationItem> getCreates() {
        return creates;
    }

    public List<ConfigurationItem> getUpdates() {
        return updates;
    }

    public List<ConfigurationItem> getCreateOrUpdates() {
        return createOrUpdates;
    }

    public List<String> getDeletes() {
        return deletes;
    }
}
