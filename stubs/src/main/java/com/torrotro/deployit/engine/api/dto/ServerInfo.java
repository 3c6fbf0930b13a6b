// Stand-in for the platform's server info: only the members this project calls.
package com.torrotro.deployit.engine.api.dto;

import java.util.ArrayList;
import java.util.List;

public class ServerInfo {
    private String version;
    private List<ServerPluginInfo> pluginsInfo = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<ServerPluginInfo> getPluginsInfo() {
        return pluginsInfo;
    }

    public void setPluginsInfo(List<ServerPluginInfo> pluginsInfo) {
        this.pluginsInfo = pluginsInfo;
    }
}
