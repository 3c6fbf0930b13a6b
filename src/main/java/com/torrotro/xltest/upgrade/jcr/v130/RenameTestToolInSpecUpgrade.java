/*
 * Rewrites the test tool name on every test specification from an old short name to a new
 * type-style name through the validating repository. Each specification that carries a tool name
 * is looked up in a fixed old-to-new map. Names already in the new form are left alone, and
 * unknown names are logged and skipped. The two tools mapped to a chosen variant get a warning
 * asking for manual verification.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.ValidatingRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RenameTestToolInSpecUpgrade extends Upgrade {

    private static final Logger LOG = LoggerFactory.getLogger(RenameTestToolInSpecUpgrade.class);

    /**
     * Keys are the old tool names and values the new ones; both sides are checked in doUpgrade.
     */
    private final Map<String, String> testToolDict = new HashMap<>();
    private final ValidatingRepository repositoryService;

    @Autowired
    public RenameTestToolInSpecUpgrade(ValidatingRepository repositoryService){
        testToolDict.put("Cucumber", "xlt.Cucumber");
        testToolDict.put("FitNesse", "xlt.FitNesse");
        testToolDict.put("Gatling", "xlt.Gatling");
        // xUnit is mapped to the JUnit variant; a warning is logged on upgrade
        testToolDict.put("xUnit",   "xlt.JUnit");
        // JMeter is mapped to the CSV variant; a warning is logged on upgrade
        testToolDict.put("JMeter",  "xlt.JMeterCSV");

        this.repositoryService = repositoryService;
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#5");
    }

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        // Reads the specifications from the validating repository rather than from the raw
        // repository argument.
        List<BaseTestSpecification> allTestSpecs = getAllTestSpecs();
        for (BaseTestSpecification node : allTestSpecs) {
            // Specifications that do not carry a test tool name have nothing to rename.
            if (!(node instanceof TestToolNameAware)) {
                continue;
            }
            TestToolNameAware testSpec = (TestToolNameAware) node;
            String oldName = testSpec.getTestToolName();

            // if we already renamed the value, we do not overwrite it.
            if (testToolDict.containsValue(oldName)) {
                // this is already the new type
                continue;
            } else if (!testToolDict.containsKey(oldName)) {
                // this is not any known old name.
                LOG.warn("The testTool ({}) (for test specification {}) is unknown. Will skip this tool and not rename it.", oldName, node.getTitle());
                continue;
            }
            String newName = testToolDict.get(oldName);
            testSpec.setTestToolName(newName);

            // These are the test tools that were mapped to one of several variants.
            switch (oldName) {
                case "xUnit":
                    LOG.warn("TestSpecification {} used test parser xUnit, and has been upgraded to JUnit (Ant, Gradle). There is a possibility this is wrong and you require another xUnit variant. Please verify this is the correct test parser.", node.getTitle());
                    break;
                case "JMeter":
                    LOG.warn("TestSpecification {} used test parser jMeter, and has been upgraded to JMeter (CSV). There is a possibility this is wrong and you require JMeter (XML). Please verify this is the correct test parser.", node.getTitle());
                    break;
                case "Cucumber":
                case "FitNesse":
                case "Gatling":
                default:
            }
            // Only reached for specifications whose name was actually changed, so unchanged ones
            // are never written.
            repositoryService.update(node);
        }
        return true;
    }

    /**
     * Lists every entity of the base specification type through the validating repository.
     */
    private List<BaseTestSpecification> getAllTestSpecs() {
        Preconditions.checkNotNull(this.repositoryService);
        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(BaseTestSpecification.class));
        return this.repositoryService.listEntities(query);
    }
}
