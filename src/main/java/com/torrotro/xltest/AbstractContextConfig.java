/*
 * Declares the Spring beans shared by the application's context configurations. Simple settings
 * are read from JVM system properties, fall back to defaults, and are published under bean names
 * equal to the property names. The repository stack is built in layers: repositoryConfig supplies
 * the JCR factory bean and the JcrTemplate credentials, the template feeds JcrRepositoryService,
 * and that service is wrapped in ValidatingRepository and exposed again through RepositoryAdapter
 * and RepositoryServiceHolder. Subclasses must supply repositoryConfig, releaseInfo, the
 * Elasticsearch client factory and the demo-data flag. The @Configuration annotation on the
 * subclass makes calls between these methods return the container's single instance.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.api.MetadataServiceImpl;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.LicenseServiceImpl;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;
import com.torrotro.xltest.repository.ValidatingRepository;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.EventRepositoryImpl;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallService;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallServiceImpl;
import com.torrotro.xltest.upgrade.XlTestViewUpgrader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.jcr.Credentials;
import javax.jcr.RepositoryException;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

public abstract class AbstractContextConfig {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractContextConfig.class.getName());

    /**
     * Each property bean reads its system property once, when the bean is created, and uses the
     * literal default if the property is unset; its bean name matches the property so other beans
     * can inject it by name.
     */
    @Bean(name = "xlt.license.server.url")
    public String licenseServerUrl() {
        return System.getProperty("xlt.license.server.url", "https://download.licensing.example/api/license");
    }

    @Bean(name = "xlt.license.file")
    public String licenseFile() {
        return System.getProperty("xlt.license.file", "conf/xl-testview-license.lic");
    }

    @Bean(name = "xlt.elasticsearch.data")
    public String elasticSearchBaseDir() {
        return System.getProperty("xlt.elasticsearch.data", "data");
    }

    @Bean(name = "xlt.elasticsearch.http")
    public boolean elasticSearchHttpServer() {
        // Only a case-insensitive "true" enables the HTTP server: "TRUE" gives true, while "yes"
        // or an unset property gives false.
        return System.getProperty("xlt.elasticsearch.http", "false").equalsIgnoreCase("true");
    }

    @Bean(name = "xlt.elasticsearch.port.range")
    public String elasticSearchPort() {
        // Kept as one string, such as the default "9200-9299"; ContextConfig passes it unchanged
        // to the Elasticsearch factory.
        return System.getProperty("xlt.elasticsearch.port.range", "9200-9299");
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
    public LicenseService licenseService() throws IOException {
        // Uses the path from licenseFile(), which licenseInstallService also receives, so both
        // services work on the same license file.
        return new LicenseServiceImpl(licenseFile(), "XL TestView", "3");
    }

    @Bean
    public LicenseInstallService licenseInstallService(LicenseService licenseService) {
        return new LicenseInstallServiceImpl(licenseFile(), licenseService, licenseServerUrl());
    }

    @Bean
    public ServerConfiguration serverConfiguration() {
        ServerConfiguration serverCfg = new ServerConfiguration();
        // Defaults are filled in before the bean is handed out; ContextConfig later reads the
        // admin password supplier from this object when it builds the repository configuration.
        serverCfg.setDefaults();
        return serverCfg;
    }

    @Bean
    public RepositoryService repositoryService(JcrTemplate jcrTemplate, Validator validator) throws IOException, RepositoryException {
        // The password-encryption key is derived from the xlt.keystore.password property, or from
        // its built-in default when the property is unset.
        SecretKey secretKey = DeployitKeys.getPasswordEncryptionKey(System.getProperty("xlt.keystore.password", "keyStorePassword"));
        // PasswordEncrypter is held as a process-wide instance: init must run before getInstance,
        // so these two lines cannot be swapped.
        PasswordEncrypter.init(secretKey);
        PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();
        // licenseService() is a direct call, but in the @Configuration subclass it goes through
        // the container and yields the existing license bean rather than a second one.
        JcrRepositoryService jcrRepositoryService = new JcrRepositoryService(jcrTemplate,
                passwordEncrypter, licenseService());
        // The license validator is initialised on the unwrapped service before that service is
        // wrapped and returned.
        jcrRepositoryService.initializeLicenseValidator();
        // Beans that inject RepositoryService from here, such as repository() and
        // repositoryServiceHolder(), receive this validating wrapper rather than the JCR service
        // itself.
        return new ValidatingRepository(jcrRepositoryService, validator);
    }

    @Bean
    public JcrTemplate jcrTemplate(javax.jcr.Repository jcrRepository) {
        // Credentials come from the repository configuration and are cast to JCR Credentials, so a
        // value of another type fails with ClassCastException when this bean is created.
        return new JcrTemplate(jcrRepository, (Credentials) repositoryConfig().credentials().get());
    }

    @Bean
    public ModeShapeRepositoryFactoryBean getModeShapeFactory() {
        // Built from the same repositoryConfig as the template credentials, so the repository and
        // the credentials used against it come from one configuration.
        return new ModeShapeRepositoryFactoryBean(repositoryConfig());
    }

    @Bean
    public EventRepository eventRepository(Client client) throws NoSuchMethodException {
        return new EventRepositoryImpl(client);
    }

    @Bean
    public ExecutorService executorService() {
        // A cached pool creates threads on demand with no upper limit, reuses idle ones, and ends
        // threads that stay idle for sixty seconds.
        return Executors.newCachedThreadPool();
    }

    @Bean
    public SpringContextHolder springContextHolder() {
        // Registering the holder as a bean makes Spring call its setApplicationContext, which
        // fills the static context used by SpringContextHolder's lookups.
        return new SpringContextHolder();
    }

    @Bean
    public Upgrader upgrader(JcrTemplate jcrTemplate, RepositoryVersionService repositoryVersionService) {
        return new XlTestViewUpgrader(jcrTemplate, true, repositoryVersionService);
    }

    /**
     * repositoryConfig is also called directly by jcrTemplate and getModeShapeFactory, so both
     * receive the instance the container holds.
     */
    @Bean
    public abstract XlRepositoryConfig repositoryConfig();

    @Bean
    public abstract ReleaseInfo releaseInfo();

    @Bean
    public abstract ElasticSearchClientFactoryBean getElasticSearchFactory() throws Exception;

    /**
     * Published under this name so that SpringContextHolder.loadDemoData can fetch the flag by
     * name.
     */
    @Bean(name = "xlt.load.demo.data")
    public abstract boolean loadDemoData();
}
