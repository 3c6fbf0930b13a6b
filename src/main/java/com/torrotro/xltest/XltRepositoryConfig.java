/*
 * Repository configuration subclass that adds no behaviour: its constructor passes the repository
 * name, admin password supplier and configuration source straight to the superclass.
 */
package com.torrotro.xltest;

import com.google.common.base.Supplier;
import com.torrotro.deployit.XlpRepositoryConfig;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;

/**
 * XLTest specific repository config.
 */
public class XltRepositoryConfig extends XlpRepositoryConfig {
    public XltRepositoryConfig(String repositoryName, Supplier<char[]> adminPasswordSupplier, RepositoryConfigurationSource configurationSource) {
        super(repositoryName, adminPasswordSupplier, configurationSource);
    }
}
