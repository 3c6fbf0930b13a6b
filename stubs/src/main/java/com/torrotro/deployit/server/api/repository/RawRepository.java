// Stand-in for the platform's raw node access for upgrades: only the members this project calls.
package com.torrotro.deployit.server.api.repository;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrRepositoryService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * The CI nodes of a JCR session, for upgrades that rewrite stored data. Types are matched by name,
 * so types that are no longer registered are found too. The caller saves the session.
 */
public class RawRepository {
    private final Session session;

    public RawRepository(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** Nodes of the type, and of its subtypes when the type is still registered. */
    public List<Node> findNodesByType(Type type) {
        Set<String> names = new HashSet<>();
        names.add(type.toString());
        if (DescriptorRegistry.exists(type)) {
            for (Type subtype : DescriptorRegistry.getSubtypes(type)) {
                names.add(subtype.toString());
            }
        }
        try {
            List<Node> all = new ArrayList<>();
            JcrRepositoryService.walk(session.getRootNode(), true, all);
            List<Node> result = new ArrayList<>();
            for (Node node : all) {
                if (node.hasProperty(JcrRepositoryService.TYPE_PROPERTY) && names.contains(node.getProperty(JcrRepositoryService.TYPE_PROPERTY).getString())) {
                    result.add(node);
                }
            }
            return result;
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot search nodes of type " + type, e);
        }
    }

    public void renameType(String oldTypeName, String newTypeName) {
        try {
            for (Node node : findNodesByType(Type.valueOf(oldTypeName))) {
                if (node.getProperty(JcrRepositoryService.TYPE_PROPERTY).getString().equals(oldTypeName)) {
                    node.setProperty(JcrRepositoryService.TYPE_PROPERTY, newTypeName);
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot rename type " + oldTypeName + " to " + newTypeName, e);
        }
    }
}
