// Stand-in for the platform's upgrader: only the members this project calls.
package com.torrotro.deployit.upgrade;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Applies the upgrade steps found under the package of the concrete upgrader, in version order,
 * to the components whose stored version is older, storing each step's version once it succeeds.
 */
public class Upgrader implements ApplicationContextAware {
    private static final Logger LOG = LoggerFactory.getLogger(Upgrader.class);

    private final JcrTemplate jcrTemplate;
    private final RepositoryVersionService repositoryVersionService;
    private ApplicationContext applicationContext;

    /** The project always forces upgrades, so pending ones are applied. */
    public Upgrader(JcrTemplate jcrTemplate, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
        this.jcrTemplate = jcrTemplate;
        this.repositoryVersionService = repositoryVersionService;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Each step created with its autowired constructor, keyed by the component it upgrades. */
    protected ListMultimap<String, Upgrade> findUpgrades() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.setResourceLoader(applicationContext);
        scanner.addIncludeFilter(new AssignableTypeFilter(Upgrade.class));
        ListMultimap<String, Upgrade> upgrades = ArrayListMultimap.create();
        for (BeanDefinition candidate : scanner.findCandidateComponents(getClass().getPackage().getName())) {
            Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), applicationContext.getClassLoader());
            Upgrade upgrade = (Upgrade) applicationContext.getAutowireCapableBeanFactory().createBean(type);
            upgrades.put(upgrade.upgradeVersion().getComponent(), upgrade);
        }
        return upgrades;
    }

    public void autoUpgrade() {
        ListMultimap<String, Upgrade> upgrades = findUpgrades();
        for (String component : PluginVersions.getRegisteredPlugins()) {
            Version current = repositoryVersionService.readVersionOfComponent(component);
            if (current == null) {
                LOG.info("Component {} has no stored version, not upgrading it", component);
                continue;
            }
            for (Upgrade upgrade : UpgraderHelper.filterApplicable(upgrades.get(component), current)) {
                LOG.info("Applying upgrade {}", upgrade);
                if (!jcrTemplate.execute(session -> upgrade.doUpgrade(new RawRepository(session)))) {
                    throw new UpgradeException("Upgrade " + upgrade + " did not succeed");
                }
                repositoryVersionService.storeVersionOfComponent(upgrade.upgradeVersion());
            }
        }
    }
}
