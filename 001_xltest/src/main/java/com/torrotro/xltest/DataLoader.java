package com.torrotro.xltest;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.RepositoryInitializer;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the data a fresh installation starts with.
 */
public class DataLoader {
    private static final Logger LOG = LoggerFactory.getLogger(DataLoader.class);

    private final RepositoryService repositoryService;
    private final Client client;
    private final EventRepository eventRepository;

    public DataLoader(RepositoryService repositoryService, Client client, EventRepository eventRepository) {
        this.repositoryService = repositoryService;
        this.client = client;
        this.eventRepository = eventRepository;
    }

    /**
     * Creates the repository directories unless the project directory is already there; returns
     * whether it did, which tells a first start from a later one.
     */
    public boolean loadBasicData() {
        if (repositoryService.exists(Synthetic.PROJECT.jcrDirectory)) {
            LOG.info("Basic data already present");
            return false;
        }
        RepositoryInitializer.initializeRepositoryDirectories(repositoryService);
        return true;
    }

    public void loadDemoData(String script) {
        throw new UnsupportedOperationException("Loading demo data from " + script + " is not available yet");
    }
}
