// Stand-in for the platform's upgrade helper: only the members this project calls.
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class UpgraderHelper {
    private UpgraderHelper() {
    }

    /** The upgrades of the version's component that are newer than it, oldest first. */
    public static List<Upgrade> filterApplicable(Collection<Upgrade> upgrades, Version current) {
        return upgrades.stream()
                .filter(u -> u.upgradeVersion().getComponent().equals(current.getComponent()) && u.upgradeVersion().compareTo(current) > 0)
                .sorted(Comparator.comparing(Upgrade::upgradeVersion))
                .collect(Collectors.toList());
    }
}
