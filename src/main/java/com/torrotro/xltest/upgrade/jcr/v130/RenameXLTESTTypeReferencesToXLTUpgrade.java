/*
 * Rewrites string properties that still name "xltest." types so they name the matching "xlt."
 * types. doUpgrade first handles the qualificationType property on four specification types, then
 * the reportType property on dashboard tiles. Nodes are looked up by the new "xlt." type names, so
 * their own types must already have been renamed. A value such as "xltest.Foo" becomes "xlt.Foo";
 * every occurrence of the prefix is replaced. The first RepositoryException stops the upgrade with
 * an UpgradeException naming the node.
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
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameXLTESTTypeReferencesToXLTUpgrade extends Upgrade {

    public Logger LOG = LoggerFactory.getLogger(RenameXLTESTTypeReferencesToXLTUpgrade.class);

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#2");
    }

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        renameQualificationTypeInSpecifications(repository);
        renameReportTypeInDashboardTiles(repository);

        return true;
    }

    private void renameReportTypeInDashboardTiles(RawRepository repository) {
        // Dashboard tiles are found by their new type name.
        List<Node> dashboardTiles = repository
                .findNodesByType(Type.valueOf("xlt.DashboardTile"));

        for (Node dashboardTile : dashboardTiles) {
            LOG.info("Renaming qualification type for dashboardTile {} ", dashboardTile);
            try {
                // A tile without a "reportType" has nothing to rename.
                if (!dashboardTile.hasProperty("reportType")) {
                    continue;
                }
                Property reportTypeProperty = dashboardTile.getProperty("reportType");
                String reportType = reportTypeProperty.getString();
                // String.replace changes every "xltest." occurrence; a value without the prefix is
                // written back unchanged.
                String renamedReportType = reportType.replace("xltest.", "xlt.");
                LOG.info("Renaming qualification type from {} to {} ",
                        reportType, renamedReportType);
                reportTypeProperty.setValue(reportType.replace("xltest.",
                        "xlt."));
            } catch (RepositoryException e) {
                // Any JCR error aborts the whole upgrade at the first failing tile instead of
                // skipping it.
                throw new UpgradeException(
                        "Could not rename reportType for dashboardTile"
                                + dashboardTile, e);
            }
        }
    }

    private void renameQualificationTypeInSpecifications(RawRepository repository) {
        // Only these four concrete specification types are searched; nodes of other types are not
        // touched.
        List<String> specificationTypes = Arrays.asList("xlt.ActiveTestSpecification",
                "xlt.PassiveTestSpecification",
                "xlt.ExecutableTestSpecification",
                "xlt.ShowCaseTestSpecification");

        for (String specificationType : specificationTypes) {
            List<Node> testSpecifications = repository
                    .findNodesByType(Type.valueOf(specificationType));

            LOG.info("Renaming qualification type for specification {} ", specificationType);

            for (Node testSpecification : testSpecifications) {
                try {
                    // Specifications without a qualificationType property are skipped silently.
                    if (testSpecification.hasProperty("qualificationType")) {
                        Property qualificationProperty = testSpecification.getProperty("qualificationType");
                        String qualificationType = qualificationProperty.getString();
                        String renamedQualificationType = qualificationType.replace("xltest.",
                            "xlt.");
                        LOG.info("Renaming qualification type from {} to {} ",
                            qualificationType, renamedQualificationType);
                        qualificationProperty.setValue(renamedQualificationType);
                    }
                } catch (RepositoryException e) {
                    throw new UpgradeException(
                            "Could not rename qualification for testSpecification "
                                    + testSpecification, e);
                }
            }

        }
    }
}
