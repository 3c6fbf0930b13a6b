/*
 * Checks how xl-testview Version values order, and how UpgraderHelper.filterApplicable picks steps
 * from a mixed list. It keeps only steps of the same component newer than a stored version, in
 * ascending order. The upgrade steps are built with null or dummy arguments, since the test reads
 * only their versions. One anonymous step of another component, with a higher number, checks that
 * components are kept apart.
 */
package com.torrotro.xltest.upgrade.jcr;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;
import com.torrotro.xltest.upgrade.jcr.v130.*;
import com.torrotro.xltest.upgrade.jcr.v140.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpgradeOrderTest {

    private static Version v(String version) {
        return Version.valueOf("xl-testview", version);
    }

    @Test
    public void versionsOrderByNumbersThenStep() {
        // Parts compare as numbers, not text: 1.3.0#10 comes after 1.3.0#2, and 1.10.0 after
        // 1.4.0#1. A version with no step sorts before its own steps.
        List<String> ordered = Arrays.asList("0.0.0", "1.2.0", "1.3.0", "1.3.0#1", "1.3.0#2", "1.3.0#10", "1.4.0#1", "1.10.0");
        for (int i = 1; i < ordered.size(); i++) {
            assertTrue(ordered.get(i - 1) + " < " + ordered.get(i), v(ordered.get(i - 1)).compareTo(v(ordered.get(i))) < 0);
        }
        // A missing step number equals step 0.
        assertEquals(v("1.3.0"), v("1.3.0#0"));
    }

    @Test
    public void filterApplicableKeepsNewerStepsOfTheComponentInOrder() {
        // Belongs to another component; although 9.0.0 is higher, it never appears in the results
        // below.
        Upgrade otherComponent = new Upgrade() {
            public Version upgradeVersion() {
                return Version.valueOf("other", "9.0.0");
            }

            public boolean doUpgrade(RawRepository repository) {
                return true;
            }
        };
        List<Upgrade> steps = Arrays.asList(new ReplaceDotsInPerformanceResults(null, null), new RenameTestToolInSpecUpgrade(null),
                new RenameCITypesToFromXLTESTToXLTUpgrade(), new AddSizeAttributeToEvents(null, 1), otherComponent,
                new ReplaceNameWithHierarchyWithinEventsUpgrade(null, null, 1), new RenameXLTESTTypeReferencesToXLTUpgrade(),
                new RenameSourceToCiSource(null, 1), new MoveQualificationsToJcrUpgrade(null, null), new RenameEventPropertiesUpgrade(null, 1));

        // From 1.2.0, all nine xl-testview steps apply, returned ascending by step.
        assertEquals(Arrays.asList("1.3.0#1", "1.3.0#2", "1.3.0#3", "1.3.0#4", "1.3.0#5", "1.3.0#6", "1.4.0#1", "1.4.0#2", "1.4.0#3"),
                versions(UpgraderHelper.filterApplicable(steps, v("1.2.0"))));
        // From 1.3.0#5, the stored version itself is excluded and only later steps remain.
        assertEquals(Arrays.asList("1.3.0#6", "1.4.0#1", "1.4.0#2", "1.4.0#3"), versions(UpgraderHelper.filterApplicable(steps, v("1.3.0#5"))));
        // At the latest step, nothing is left to apply.
        assertTrue(UpgraderHelper.filterApplicable(steps, v("1.4.0#3")).isEmpty());
    }

    /**
     * Reduces each step to its version string without the component name, for comparing with plain
     * lists.
     */
    private static List<String> versions(List<Upgrade> upgrades) {
        return upgrades.stream().map(u -> u.upgradeVersion().getVersion()).collect(Collectors.toList());
    }
}
