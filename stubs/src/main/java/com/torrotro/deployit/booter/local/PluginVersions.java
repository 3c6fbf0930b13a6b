// Stand-in for the platform's plugin version list: only the members this project calls.
package com.torrotro.deployit.booter.local;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each plugin on the class path names itself in a plugin-version.properties ("plugin", "version").
 */
public final class PluginVersions {
    public static final String RESOURCE = "plugin-version.properties";

    private PluginVersions() {
    }

    public static Set<String> getRegisteredPlugins() {
        Set<String> plugins = new TreeSet<>();
        try {
            Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(RESOURCE);
            while (resources.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = resources.nextElement().openStream()) {
                    properties.load(in);
                }
                if (properties.getProperty("plugin") != null) {
                    plugins.add(properties.getProperty("plugin"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
        return plugins;
    }
}
