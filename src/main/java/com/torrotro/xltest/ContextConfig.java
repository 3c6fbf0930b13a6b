/*
 * Fills in the beans that AbstractContextConfig leaves abstract, and pulls in the rest of the
 * application through package scanning and an imported XML context. The demo-data flag and the
 * Elasticsearch settings come from system-property beans, and the release information comes from a
 * classpath properties file. The repository configuration is read from repository.json and
 * combined with the server configuration's admin password supplier and the release info.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ComponentScan(value = {"com.torrotro.deployit.service.validation", "com.torrotro.xlplatform.upgrade", "com.torrotro.xltest.api",
        "com.torrotro.xltest.serialize", "com.torrotro.xltest.service", "com.torrotro.xltest.repository"})
@ImportResource("classpath:spring/xltest-context.xml")

public class ContextConfig extends AbstractContextConfig {
    private static final Logger LOG = LoggerFactory.getLogger(ContextConfig.class.getName());

    @Override
    public boolean loadDemoData() {
        // Demo data is on by default: an unset property reads as "true". Only a case-insensitive
        // "true" enables it, so a value such as "yes" turns it off.
        return System.getProperty("xlt.load.demo.data", "true").equalsIgnoreCase("true");
    }

    @Override
    public ReleaseInfo releaseInfo() {
        ReleaseInfo releaseInfo = new ReleaseInfo("com/torrotro/xltest/release.properties");
        // Logged once, when the container first creates this bean; later calls through the
        // configuration proxy return the cached instance without logging again.
        LOG.info("XL TestView version {} (built at {})", releaseInfo.getVersion(), releaseInfo.getDate());
        // The year is taken from the current clock at startup.
        LOG.info("(c) 2013-{} Example Software", new SimpleDateFormat("yyyy").format(new Date()));
        return releaseInfo;
    }

    @Override
    public XlRepositoryConfig repositoryConfig() {
        RepositoryConfigurationSource repoConfigSource = new RepositoryConfigurationSource("repository.json");
        // serverConfiguration() and releaseInfo() are calls between bean methods, so the
        // repository configuration reuses the container's instances instead of building new ones.
        return new XltRepositoryConfig("xlt",
                serverConfiguration().getAdminPasswordSupplier(), repoConfigSource,
                releaseInfo());
    }

    @Override
    public ElasticSearchClientFactoryBean getElasticSearchFactory() throws Exception {
        ElasticSearchClientFactoryBean elasticSearchFactory = new ElasticSearchClientFactoryBean();
        // The three settings are copied from the inherited property beans; with no properties set,
        // the factory gets data directory "data", HTTP off and ports 9200-9299.
        elasticSearchFactory.setPathData(elasticSearchBaseDir());
        elasticSearchFactory.setHttpEnabled(elasticSearchHttpServer());
        elasticSearchFactory.setPortRange(elasticSearchPort());
        return elasticSearchFactory;
    }
}
