// Stand-in for the platform's stored component versions: only the members this project calls.
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Version;

import javax.jcr.Node;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Keeps each component's version as a property of the node /$versions. */
@Component
public class RepositoryVersionService {
    private static final String NODE = "$versions";

    private final JcrTemplate jcrTemplate;

    @Autowired
    public RepositoryVersionService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /** The stored version, or null when the component has none. */
    public Version readVersionOfComponent(String component) {
        String version = jcrTemplate.execute(session -> {
            String path = "/" + NODE + "/" + component;
            return session.propertyExists(path) ? session.getProperty(path).getString() : null;
        });
        return version == null ? null : Version.valueOf(component, version);
    }

    public void storeVersionOfComponent(Version version) {
        jcrTemplate.execute(session -> {
            Node root = session.getRootNode();
            Node versions = root.hasNode(NODE) ? root.getNode(NODE) : root.addNode(NODE);
            return versions.setProperty(version.getComponent(), version.getVersion());
        });
    }
}
