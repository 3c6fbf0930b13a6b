// Stand-in for the platform's CI search hit: only the members this project calls.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

/** Id and type of a CI found by a search. */
public class ConfigurationItemData {
    private final String id;
    private final Type type;

    public ConfigurationItemData(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + "[" + id + "]";
    }
}
