/*
 * Production-profile beans that tie the application to its environment. They supply the typesafe
 * Config from SystemProperties, the repository configuration from repository.json, the
 * Elasticsearch client factory and the event repository. The Elasticsearch factory takes its data
 * directory, HTTP switch, port range and snapshot location from CommonContextConfig's named
 * setting beans. The event repository receives an Elasticsearch Client bean.
 */
package com.torrotro.xltest.configuration;

import com.typesafe.config.Config;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xltest.ServerInfoProvider;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.XltRepositoryConfig;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.EventRepositoryImpl;

import org.elasticsearch.client.Client;
import org.infinispan.transaction.lookup.DummyTransactionManagerLookup;
import org.infinispan.transaction.lookup.TransactionManagerLookup;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Under any other active profile none of these beans exist, so a Config bean and an
 * XlRepositoryConfig must be declared elsewhere for CommonContextConfig to start.
 */
@Configuration
@Profile("production")
public class ContextConfig {

    @Bean(name = "xlt.load-demo-data")
    public boolean loadDemoData() {
        // Reads the setting straight from SystemProperties rather than the Config bean.
        // SpringContextHolder.loadDemoData later fetches this boolean by its bean name.
        return SystemProperties.getConfig().getBoolean("xlt.load-demo-data");
    }

    @Bean
    public ServerInfo serverInfo() {
        return ServerInfoProvider.provide();
    }

    @Bean
    @Autowired
    public XlRepositoryConfig repositoryConfig(ServerConfiguration serverConfiguration) {
        RepositoryConfigurationSource repoConfigSource = new RepositoryConfigurationSource("repository.json");
        // The admin password is passed as a supplier, so it is read from the server configuration
        // whenever the repository config calls it, not when this bean is built.
        return new XltRepositoryConfig("xlt", serverConfiguration.getAdminPasswordSupplier(), repoConfigSource);
    }

    @Bean
    @Autowired
    public ElasticSearchClientFactoryBean getElasticSearchFactory(@Qualifier("xlt.data") String elasticSearchBaseDir,
                                                                  @Qualifier("xlt.elasticsearch.http") boolean elasticSearchHttpServer,
                                                                  @Qualifier("xlt.elasticsearch.port-range") String elasticSearchPort,
                                                                  @Qualifier("xlt.elasticsearch.snapshot-location") String elasticSearchSnapshotLocation) throws Exception {
        ElasticSearchClientFactoryBean elasticSearchFactory = new ElasticSearchClientFactoryBean();
        // The xlt.data setting doubles as Elasticsearch's data path; it is the same directory that
        // CommonContextConfig resolves into the xlt.data system property for ModeShape.
        elasticSearchFactory.setPathData(elasticSearchBaseDir);
        elasticSearchFactory.setHttpEnabled(elasticSearchHttpServer);
        elasticSearchFactory.setPortRange(elasticSearchPort);
        elasticSearchFactory.setSnapshotLocation(elasticSearchSnapshotLocation);
        return elasticSearchFactory;
    }

    @Bean
    public Config config() {
        return SystemProperties.getConfig();
    }

    @Bean
    @Autowired
    TransactionManagerLookup transactionManagerLookup() {
        return new DummyTransactionManagerLookup();
    }

    @Bean
    public EventRepository eventRepository(Client client) throws NoSuchMethodException {
        return new EventRepositoryImpl(client, false);
    }
}
