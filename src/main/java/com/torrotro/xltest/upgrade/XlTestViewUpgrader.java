/*
 * Upgrader subclass with no behaviour of its own; it only passes the JCR template, the
 * force-upgrades flag and the repository version service to the Upgrader constructor.
 */
package com.torrotro.xltest.upgrade;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

public class XlTestViewUpgrader extends Upgrader {
    public XlTestViewUpgrader(JcrTemplate jcrTemplate, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
        super(jcrTemplate, forceUpgrades, repositoryVersionService);
    }
}
