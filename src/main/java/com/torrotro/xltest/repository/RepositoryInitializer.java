/*
 * Creates the base repository directories: the Configuration root first, then one directory per
 * Synthetic constant. Each is written with createOrUpdate.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.utils.JcrUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RepositoryInitializer {

	private static final Logger LOG = LoggerFactory.getLogger(RepositoryInitializer.class);

	/**
	 * Private constructor, so only the static method is used.
	 */
	private RepositoryInitializer() {
	}

	public static void initializeRepositoryDirectories(RepositoryService repositoryService) {
		LOG.info("Creating the basic JCR directories");
		repositoryService.createOrUpdate(new Directory[] { JcrUtils.directory("/Configuration") });
		for (Synthetic synthetic : Synthetic.values()) {
			repositoryService.createOrUpdate(new Directory[] { JcrUtils.directory(synthetic.jcrDirectory) });
		}
	}

}
