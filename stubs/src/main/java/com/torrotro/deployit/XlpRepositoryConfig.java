// Stand-in for the platform's repository settings base: only the members this project calls.
package com.torrotro.deployit;

import com.google.common.base.Supplier;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

public class XlpRepositoryConfig extends XlRepositoryConfig {
    public XlpRepositoryConfig(String repositoryName, Supplier<char[]> adminPasswordSupplier, RepositoryConfigurationSource configurationSource) {
        super(repositoryName, adminPasswordSupplier, configurationSource);
    }
}
