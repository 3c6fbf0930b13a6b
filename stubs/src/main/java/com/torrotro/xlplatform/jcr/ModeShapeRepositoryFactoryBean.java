// Stand-in for the platform's ModeShape start-up: only the members this project calls.
package com.torrotro.xlplatform.jcr;

import com.google.common.hash.Hashing;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;

import org.modeshape.jcr.ExecutionContext;
import org.modeshape.jcr.ModeShapeEngine;
import org.modeshape.jcr.RepositoryConfiguration;
import org.modeshape.jcr.security.AuthenticationProvider;
import org.modeshape.jcr.security.SecurityContext;
import org.modeshape.schematic.Schematic;
import org.modeshape.schematic.document.Editor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Starts a ModeShape engine with the repository of the configuration source and stops it with
 * the context. Logins are checked against the configured admin credentials.
 */
public class ModeShapeRepositoryFactoryBean implements FactoryBean<Repository>, InitializingBean, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(ModeShapeRepositoryFactoryBean.class);

    private final XlRepositoryConfig repositoryConfig;
    private ModeShapeEngine engine;
    private Repository repository;

    public ModeShapeRepositoryFactoryBean(ModeshapeConfiguration modeshapeConfiguration, XlRepositoryConfig repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Editor editor = repositoryConfig.getConfigurationSource().read().edit();
        SimpleCredentials admin = (SimpleCredentials) repositoryConfig.credentials().get();
        editor.getOrCreateDocument("security").getOrCreateArray("providers").addValue(Schematic.newDocument(
                "classname", AdminAuthenticationProvider.class.getName(),
                "username", admin.getUserID(), "passwordHash", AdminAuthenticationProvider.hash(admin.getPassword())));
        RepositoryConfiguration config = new RepositoryConfiguration(editor, repositoryConfig.getRepositoryName());
        engine = new ModeShapeEngine();
        engine.start();
        engine.deploy(config);
        repository = engine.startRepository(config.getName()).get();
        LOG.info("Started JCR repository {}", config.getName());
    }

    @Override
    public Repository getObject() {
        return repository;
    }

    @Override
    public Class<?> getObjectType() {
        return Repository.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        if (engine != null) {
            engine.shutdown().get();
            engine = null;
        }
    }

    /**
     * Accepts only the admin's SimpleCredentials. ModeShape sets username and passwordHash from the
     * configuration, which so never holds the password itself.
     */
    public static class AdminAuthenticationProvider implements AuthenticationProvider {
        private String username;
        private String passwordHash;

        static String hash(char[] password) {
            return Hashing.sha256().hashString(new String(password), StandardCharsets.UTF_8).toString();
        }

        @Override
        public ExecutionContext authenticate(Credentials credentials, String repositoryName, String workspaceName, ExecutionContext repositoryContext, Map<String, Object> sessionAttributes) {
            if (!(credentials instanceof SimpleCredentials)) {
                return null;
            }
            final SimpleCredentials simple = (SimpleCredentials) credentials;
            if (!simple.getUserID().equals(username) || !hash(simple.getPassword()).equals(passwordHash)) {
                return null;
            }
            return repositoryContext.with(new SecurityContext() {
                public boolean isAnonymous() {
                    return false;
                }

                public String getUserName() {
                    return simple.getUserID();
                }

                public boolean hasRole(String role) {
                    return true;
                }

                public void logout() {
                }
            });
        }
    }
}
