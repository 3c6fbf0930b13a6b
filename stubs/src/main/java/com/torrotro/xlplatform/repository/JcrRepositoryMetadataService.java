// Stand-in for the platform's repository metadata: only the members this project calls.
package com.torrotro.xlplatform.repository;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.RepositoryMetadataService;

import java.util.UUID;

import javax.jcr.Node;

/** Keeps the metadata as properties of the node /$metadata. */
public class JcrRepositoryMetadataService implements RepositoryMetadataService {
    private static final String NODE = "$metadata";

    private final JcrTemplate jcrTemplate;

    public JcrRepositoryMetadataService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public String getRepositoryId() {
        return jcrTemplate.execute(session -> {
            Node root = session.getRootNode();
            Node metadata = root.hasNode(NODE) ? root.getNode(NODE) : root.addNode(NODE);
            if (!metadata.hasProperty("repositoryId")) {
                metadata.setProperty("repositoryId", UUID.randomUUID().toString());
            }
            return metadata.getProperty("repositoryId").getString();
        });
    }
}
