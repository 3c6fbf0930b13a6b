// Stand-in for the platform's upgrade step: only the members this project calls.
package com.torrotro.deployit.server.api.upgrade;

import com.torrotro.deployit.server.api.repository.RawRepository;

/** One upgrade step; the Upgrader applies it when the stored version of its component is older. */
public abstract class Upgrade {
    public abstract Version upgradeVersion();

    public abstract boolean doUpgrade(RawRepository repository) throws UpgradeException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + upgradeVersion() + "]";
    }
}
