/*
 * Builds the server info for version reporting: one ReleaseInfo read per call supplies the version
 * for the server itself and for each registered plugin entry.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.dto.ServerPluginInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running version comes from release.properties; every registered plugin is part of this
 * release, so it carries the same version.
 */
public final class ServerInfoProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ServerInfoProvider.class);

    private ServerInfoProvider() {
    }

    public static ServerInfo provide() {
        // Read on every call, with nothing cached, so each caller gets its own ServerInfo and the
        // version is logged again each time.
        ReleaseInfo releaseInfo = new ReleaseInfo("com/torrotro/xltest/release.properties");
        LOG.info("XL TestView version {}", releaseInfo.getVersion());
        List<ServerPluginInfo> plugins = new ArrayList<>();
        // The plugin list follows the order PluginVersions returns; no registered plugins gives an
        // empty list, not null.
        for (String plugin : PluginVersions.getRegisteredPlugins()) {
            plugins.add(new ServerPluginInfo(plugin, releaseInfo.getVersion()));
        }
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setVersion(releaseInfo.getVersion());
        serverInfo.setPluginsInfo(plugins);
        return serverInfo;
    }
}
