// Stand-in for the platform's plugin info: only the members this project calls.
package com.torrotro.deployit.engine.api.dto;

public class ServerPluginInfo {
    private final String name;
    private final String version;

    public ServerPluginInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
