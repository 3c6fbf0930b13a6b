/*
 * Shared Spring configuration that exposes selected typesafe Config settings as named beans and
 * wires the repository stack from the ModeShape configuration through JcrTemplate, the license
 * service and the validating repository service. Named settings are injected by @Qualifier; for
 * example, "xlt.license.file" feeds both the license service and the license install service. The
 * Config itself comes from another configuration, such as ContextConfig under the production
 * profile. Spring orders construction by method parameters, so the license service exists before
 * the repository service that initialises it.
 */
package com.torrotro.xltest.configuration;

import com.typesafe.config.Config;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.api.MetadataServiceImpl;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.RegistrationLicenseService;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.jcr.ModeshapeConfiguration;
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlt.plugin.api.repository.QualificationsRepository;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.repository.ValidatingRepository;
import com.torrotro.xltest.service.ReportService;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallService;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallServiceImpl;
import com.torrotro.xltest.upgrade.jcr.XlTestViewUpgrader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.jcr.RepositoryException;

import org.infinispan.transaction.lookup.DummyTransactionManagerLookup;
import org.infinispan.transaction.lookup.TransactionManagerLookup;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({
        "com.torrotro.deployit.service.validation",
        "com.torrotro.xlplatform.upgrade",
        "com.torrotro.xltest.api",
        "com.torrotro.license",
        "com.torrotro.xltest.serialize",
        "com.torrotro.xltest.service",
        "com.torrotro.xltest.repository"})
public class CommonContextConfig {
    // Each getString, getBoolean or getInt call throws a typesafe ConfigException when the path is
    // missing or has the wrong type, so an absent setting stops startup instead of yielding null.
    @Bean(name = "xlt.license.file")
    @Autowired
    public String licenseFile(Config config) {
        return config.getString("xlt.license.file");
    }

    @Bean(name = "xlt.data")
    @Autowired
    public String dataDir(Config config) {
        return config.getString("xlt.data");
    }

    @Bean(name = "xlt.elasticsearch.http")
    @Autowired
    public boolean elasticSearchHttpServer(Config config) {
        return config.getBoolean("xlt.elasticsearch.http");
    }

    @Bean(name = "xlt.elasticsearch.port-range")
    @Autowired
    public String elasticSearchPort(Config config) {
        return config.getString("xlt.elasticsearch.port-range");
    }

    @Bean(name = "xlt.elasticsearch.snapshot-location")
    @Autowired
    public String elasticSearchSnapshotLocations(Config config) {
        return config.getString("xlt.elasticsearch.snapshot-location");
    }

    @Bean(name = "xlt.authentication.method")
    @Autowired
    public String authenticationMethod(Config config) {
        return config.getString("xlt.authentication.method");
    }

    @Bean(name = "xlt.truststore.location")
    @Autowired
    public String keystoreLocation(Config config) {
        return config.getString("xlt.truststore.location");
    }

    // This method has no @Autowired, but Spring still injects the Config parameter because @Bean
    // method parameters are resolved automatically.
    @Bean(name = "xlt.upgrader.elasticsearch-batch-size")
    public int upgraderElasticSearchBatchSize(Config config) {
        return config.getInt("xlt.upgrader.elasticsearch-batch-size");
    }

    @Bean
    public MetadataService metadataService() {
        return new MetadataServiceImpl();
    }

    @Bean
    public Repository repository(RepositoryService repositoryService, Validator validator) {
        return new RepositoryAdapter(repositoryService, validator, null);
    }

    @Bean
    public RepositoryServiceHolder repositoryServiceHolder(RepositoryService repositoryService) {
        return new RepositoryServiceHolder(repositoryService);
    }

    @Bean
    public RepositoryMetadataService repositoryMetadataService(JcrTemplate jcrTemplate) {
        return new JcrRepositoryMetadataService(jcrTemplate);
    }

    // The license service reads the file named by xlt.license.file and uses JCR metadata through
    // repositoryMetadataService, with the fixed product name "XL TestView".
    @Bean
    @Autowired
    public LicenseService licenseService(@Qualifier("xlt.license.file") String licenseFile, RepositoryMetadataService repositoryMetadataService) throws IOException {
        return new RegistrationLicenseService(licenseFile, "XL TestView", repositoryMetadataService);
    }

    @Bean
    @Autowired
    public LicenseInstallService licenseInstallService(LicenseService licenseService, @Qualifier("xlt.license.file") String licenseFile, Config config) {
        return new LicenseInstallServiceImpl(licenseFile, licenseService, config.getString("xlt.license.server.url"));
    }

    @Bean
    public ServerConfiguration serverConfiguration() {
        ServerConfiguration serverCfg = new ServerConfiguration();
        // setDefaults fills in default values because nothing else is loaded into this object
        // here. ContextConfig reads the admin password supplier from this bean.
        serverCfg.setDefaults();
        return serverCfg;
    }

    @Bean
    @Autowired
    public RepositoryService repositoryService(JcrTemplate jcrTemplate, Validator validator, LicenseService licenseService, Config config) throws IOException, RepositoryException {
        // The password encrypter is a process-wide singleton, so init with the key derived from
        // xlt.keystore.password has to come before getInstance; that way the encrypter handed to
        // the JCR service uses this key.
        SecretKey secretKey = DeployitKeys.getPasswordEncryptionKey(config.getString("xlt.keystore.password"));
        PasswordEncrypter.init(secretKey);
        PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();

        JcrRepositoryService jcrRepositoryService = new JcrRepositoryService(jcrTemplate, passwordEncrypter, licenseService);
        // The license service is initialised with the unwrapped JCR service. The bean returned to
        // the rest of the context is that same service wrapped in ValidatingRepository with the
        // validator.
        licenseService.initialize(jcrRepositoryService);
        return new ValidatingRepository(jcrRepositoryService, validator);
    }

    @Bean
    @Autowired
    public JcrTemplate jcrTemplate(javax.jcr.Repository jcrRepository, XlRepositoryConfig repositoryConfig) {
        // The credentials supplier is called once, when the template is built, and those
        // credentials are used from then on.
        return new JcrTemplate(jcrRepository, repositoryConfig.credentials().get());
    }

    @Bean
    @Autowired
    TransactionManagerLookup transactionManagerLookup() {
        return new DummyTransactionManagerLookup();
    }

    @Bean
    @Autowired
    public ModeshapeConfiguration modeshapeConfiguration(TransactionManagerLookup transactionManagerLookup, Config config) throws IOException {
        // Sets the xlt.data system property to the canonical absolute form of the data directory
        // before ModeShape is configured; for example, a relative "data" becomes the working
        // directory plus "/data". getCanonicalPath throws IOException if the path cannot be
        // resolved.
        System.setProperty("xlt.data", new File(config.getString("xlt.data")).getCanonicalPath());
        // The repository settings come from the xlt.repository sub-tree; getConfig throws if that
        // path is missing or is not an object.
        return new ModeshapeConfiguration("xl-tv", transactionManagerLookup, config.getConfig("xlt.repository"));
    }

    @Bean
    @Autowired
    public ModeShapeRepositoryFactoryBean getModeShapeFactory(ModeshapeConfiguration modeshapeConfiguration, XlRepositoryConfig repositoryConfig) {
        return new ModeShapeRepositoryFactoryBean(modeshapeConfiguration, repositoryConfig);
    }

    @Bean
    public ReportService reportService(TestRunsRepository testRunsRepository, AutowireCapableBeanFactory beanFactory, QualificationsRepository qualificationsRepository) {
        return new ReportService(testRunsRepository, beanFactory, qualificationsRepository);
    }

    @Bean
    public ExecutorService executorService() {
        // A cached pool creates threads on demand, reuses idle ones and ends those idle for 60
        // seconds, with no upper bound on the thread count.
        return Executors.newCachedThreadPool();
    }

    @Bean
    public SpringContextHolder springContextHolder() {
        // Declaring the holder as a bean makes Spring call its setApplicationContext, which fills
        // the static context that SpringContextHolder's lookups read.
        return new SpringContextHolder();
    }

    @Bean
    public Upgrader upgrader(JcrTemplate jcrTemplate, RepositoryVersionService repositoryVersionService) {
        return new XlTestViewUpgrader(jcrTemplate, repositoryVersionService);
    }

}
