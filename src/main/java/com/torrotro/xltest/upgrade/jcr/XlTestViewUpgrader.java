/*
 * Decides at startup whether any registered plugin component has upgrades still to run, and
 * records an initial repository version for its own component when none exists. Both
 * isUpgradePending and afterPropertiesSet first call findAllPluginsAndUpgrades, which fills the
 * shared component set and the component-to-upgrades multimap. Each component's stored version is
 * then compared against its upgrades through UpgraderHelper. autoUpgrade delegates to the base
 * Upgrader, wrapping the run in a logging context.
 */
package com.torrotro.xltest.upgrade.jcr;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;
import com.torrotro.xltest.Synthetic;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring calls afterPropertiesSet once the constructor has run and the autowired repositoryService
 * is injected, so the version seeding there can use both services.
 */
public class XlTestViewUpgrader extends Upgrader implements InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(XlTestViewUpgrader.class);

    /**
     * Kept here as well as passed to the superclass, because the pending check and the version
     * seeding read and store versions through it directly.
     */
    private RepositoryVersionService repositoryVersionService;

    /**
     * A linked set, so repeated calls to findAllPluginsAndUpgrades add no duplicate names and
     * components are checked in registration order.
     */
    private final Set<String> components = Sets.newLinkedHashSet();

    /**
     * Keyed by component name; get returns an empty list for a component with no upgrades, which
     * the pending check then treats as nothing to do.
     */
    private final ListMultimap<String, Upgrade> upgrades = ArrayListMultimap.create();

    @Autowired
    private RepositoryService repositoryService;

    public XlTestViewUpgrader(JcrTemplate jcrTemplate, RepositoryVersionService repositoryVersionService) {
        super(jcrTemplate, true, repositoryVersionService);
        this.repositoryVersionService = repositoryVersionService;
    }

    public void findAllPluginsAndUpgrades() {
        components.addAll(PluginVersions.getRegisteredPlugins());
        upgrades.putAll(findUpgrades());
    }

    public boolean isUpgradePending() {
        findAllPluginsAndUpgrades();

        boolean result = false;
        // No early break, so every component is checked and logged even after one pending upgrade
        // has been found.
        for (String component : components) {
            if (isUpgradePending(component)) {
                result = true;
            }
        }
        if (result) {
            LOG.debug("Pending upgrades detected!");
        } else {
            LOG.debug("No pending upgrades detected!");
        }
        return result;
    }

    //while upgrading, log output is tagged with the "upgrade" logfile label
    @Override
    public void autoUpgrade() {
        try {
            MDC.put("logfile", "upgrade");
            super.autoUpgrade();
        } finally {
            // Removing the key in finally keeps later log output on this thread untagged, even
            // when the upgrade throws.
            MDC.remove("logfile");
        }
    }

    private boolean isUpgradePending(String component) {
        LOG.debug("Checking component [{}] for upgrades", component);
        Version componentVersion;
        try {
            componentVersion = repositoryVersionService.readVersionOfComponent(component);
        } catch (RuntimeException e) {
            LOG.warn(String.format("Component [%s] has an invalid version -- skipping upgrade", component), e);
            return false;
        }

        // A null version means the component has no stored version and is treated as having
        // nothing pending.
        if (componentVersion == null) {
            LOG.debug("Skipping upgrade of component {} as it is not registered", component);
            return false;
        }

        LOG.debug("Component [{}] is at version [{}] in the repository", component, componentVersion);

        // Whatever upgrades survive the filter against the stored version count as pending; one
        // survivor is enough to return true.
        List<Upgrade> componentUpgrades = UpgraderHelper.filterApplicable(upgrades.get(component), componentVersion);
        boolean hasPendingUpgrades = componentUpgrades.size() > 0;

        if (hasPendingUpgrades) {
            LOG.debug("Component [{}] has pending upgrades -> {}", component, componentUpgrades);
        } else {
            LOG.debug("Component [{}] has no pending upgrades.", component, componentVersion);
        }

        return hasPendingUpgrades;
    }

    private Version getLatestVersionOfComponent(String component) {
        // Filtering against version 0.0.0 keeps every upgrade of the component, and the last entry
        // is taken as the latest, so this relies on the filtered list being in ascending version
        // order.
        List<Upgrade> componentUpgrades = UpgraderHelper.filterApplicable(upgrades.get(component), Version.valueOf("xl-testview", "0.0.0"));
        return componentUpgrades.get(componentUpgrades.size() - 1).upgradeVersion();
    }

    //if the version has been set already this method only logs it.
    //if the version has not been set and there is data, version 1.0.0 is stored.
    //if the version has not been set and there is no data yet, the latest upgrade version is stored.
    @Override
    public void afterPropertiesSet() throws Exception {
        findAllPluginsAndUpgrades();
        Version componentVersion = repositoryVersionService.readVersionOfComponent("xl-testview");
        if (componentVersion == null) {
            // The presence of the project directory serves as the sign that basic data has already
            // been written.
            boolean basicDataHasBeenLoaded = repositoryService.exists(Synthetic.PROJECT.jcrDirectory);
            Version versionToStore = null;
            if (basicDataHasBeenLoaded) {
                // Existing data is marked as 1.0.0 so the upgrades above that version are applied
                // to it.
                versionToStore = Version.valueOf("xl-testview", "1.0.0");
                LOG.info("No component version exists, but data is present, creating initial version {}", versionToStore);
            } else {
                // A repository without data is stamped with the newest upgrade's version, marking
                // it as already at the newest upgrade.
                Version latestVersionOfComponent = getLatestVersionOfComponent("xl-testview");
                LOG.info("No component version exists, no basic data is loaded, creating initial version {}", latestVersionOfComponent);
                versionToStore = latestVersionOfComponent;
            }
            repositoryVersionService.storeVersionOfComponent(versionToStore);
        } else {
            LOG.info("Version {} for component {} found.", componentVersion, "xl-testview");
        }
    }
}
