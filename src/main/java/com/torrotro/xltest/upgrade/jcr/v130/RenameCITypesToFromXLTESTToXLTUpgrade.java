/*
 * Renames a fixed list of twelve configuration item types from the "xltest." prefix to the "xlt."
 * prefix in the raw repository, so nodes of e.g. "xltest.Report" become "xlt.Report". Each type is
 * handled in turn, with the number of affected nodes logged before the rename.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameCITypesToFromXLTESTToXLTUpgrade extends Upgrade {

    public Logger LOG = LoggerFactory.getLogger(RenameCITypesToFromXLTESTToXLTUpgrade.class);

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#1");
    }

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {

        List<String> types = Arrays.asList("ScriptedConfigurationItem", "Report", "Project", "Qualification", "BaseTestSpecification", "ActiveTestSpecification", "PassiveTestSpecification", "ExecutableTestSpecification", "ShowCaseTestSpecification", "TestSpecificationSet", "Dashboard", "DashboardTile");
        LOG.info("Renaming types from xltest. to xlt. for [{}]", types);
        for (String type : types) {
            String oldTypeName = "xltest." + type;
            String newTypeName = "xlt." + type;

            // The node lookup only supplies the count for the log line; the rename itself is done
            // by renameType.
            List<Node> nodesByType = repository.findNodesByType(Type.valueOf(oldTypeName));
            LOG.info("Renaming {} amount of {} to {} ", nodesByType.size(), oldTypeName, newTypeName);

            repository.renameType(oldTypeName, newTypeName);
        }
        return true;
    }
}
