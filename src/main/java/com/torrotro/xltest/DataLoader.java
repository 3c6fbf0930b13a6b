package com.torrotro.xltest;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.RepositoryInitializer;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.repository.ScriptExecutorHolder;

import java.io.FileNotFoundException;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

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
        // The project directory stands for all basic data: when it exists nothing is recreated,
        // even if other directories are missing.
        if (repositoryService.exists(Synthetic.PROJECT.jcrDirectory)) {
            LOG.info("Basic data already present");
            return false;
        }
        RepositoryInitializer.initializeRepositoryDirectories(repositoryService);
        return true;
    }

    /**
     * Runs the demo data script at the given class-path location, with this loader's collaborators
     * and a logger bound; the script fetches the services it calls from SpringContextHolder.
     */
    public void loadDemoData(String script) {
        LOG.info("Loading demo data from {}", script);
        // A fresh context on every call, so bindings from one script run never carry over into the
        // next.
        ScriptContext context = new SimpleScriptContext();
        context.setAttribute("repository_service", repositoryService, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("client", client, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("event_repository", eventRepository, ScriptContext.ENGINE_SCOPE);
        // The script must use these four exact names; renaming a key breaks it.
        context.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
        try {
            ScriptExecutorHolder.getScriptExecutor().evalScriptFile(script, context);
        } catch (ScriptExecutionException | FileNotFoundException e) {
            throw new IllegalStateException("Could not load demo data from " + script, e);
        }
    }
}
