/*
 * Immutable holder for a product's name, vendor, version, build and server plugin info. Its
 * toString prints the four string fields but leaves out the plugin list.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.engine.api.dto.ServerPluginInfo;

import java.util.List;

public class XLTestManifest {
    private final String name;
    private final String vendor;
    private final String version;
    private final String build;
    /**
     * Stores the caller's list reference as given, and the getter returns that same reference.
     */
    private final List<ServerPluginInfo> serverPluginsInfo;

    public XLTestManifest(String name, String vendor, String version, String build, List<ServerPluginInfo> plugins) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.build = build;
        this.serverPluginsInfo = plugins;
    }

    public String getBuild() {
        return build;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    public List<ServerPluginInfo> getServerPluginsInfo() {
        return serverPluginsInfo;
    }

    @Override
    public String toString() {
        return String.format("XLTestManifest(build=%s name=%s vendor=%s version=%s)", getBuild(), getName(), getVendor(), getVersion());
    }
}
