package com.torrotro.xltest.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.overthere.Host;

import java.util.UUID;

/**
 * Builds unsaved hosts, e.g. to look for test results before a specification is stored.
 */
public final class HostRepository {

    private HostRepository() {
    }

    /**
     * A host of the given type (e.g. "overthere.LocalHost"); address, username and password are set
     * where the type has them.
     */
    public static Host create(String type, String address, String username, String password) {
        // Checked before the registry lookup, so a null or empty type fails with this message.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "A host type is required");
        Descriptor descriptor = DescriptorRegistry.getDescriptor(type);
        // Each call gets a fresh random id, so two hosts built from the same arguments never share
        // an id.
        Host host = descriptor.newInstance(UUID.randomUUID().toString());
        setIfDeclared(descriptor, host, "address", address);
        setIfDeclared(descriptor, host, "username", username);
        setIfDeclared(descriptor, host, "password", password);
        return host;
    }

    private static void setIfDeclared(Descriptor descriptor, Host host, String property, String value) {
        // Null values and properties the type does not declare are skipped.
        if (value != null && descriptor.getPropertyDescriptor(property) != null) {
            host.setProperty(property, value);
        }
    }
}
