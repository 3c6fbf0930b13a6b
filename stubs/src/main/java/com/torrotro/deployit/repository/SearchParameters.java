// Stand-in for the platform's CI search criteria: only the members this project calls.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All criteria that are set must hold: type (subtypes included), parent (direct children),
 * ancestor (any descendant), name (last id segment) and each property equal to its value.
 * A depth is accepted and not used: read CIs always come with their references resolved.
 */
public class SearchParameters {
    private Type type;
    private String parent;
    private String ancestor;
    private String name;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public Type getType() {
        return type;
    }

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public String getParent() {
        return parent;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public String getAncestor() {
        return ancestor;
    }

    public SearchParameters setAncestor(String ancestor) {
        this.ancestor = ancestor;
        return this;
    }

    public String getName() {
        return name;
    }

    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    public SearchParameters setDepth(int depth) {
        return this;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public SearchParameters addProperty(String property, String value) {
        properties.put(property, value);
        return this;
    }
}
