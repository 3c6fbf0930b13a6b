// Stand-in for the platform's host CI: only the members this project calls.
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;

/** A machine that tests run on or that holds test results. */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, virtual = true, description = "A machine")
public class Host extends BaseConfigurationItem {
    @Property(description = "Operating system of the host")
    private OperatingSystemFamily os = OperatingSystemFamily.UNIX;

    public OperatingSystemFamily getOs() {
        return os;
    }

    public void setOs(OperatingSystemFamily os) {
        this.os = os;
    }

    /** Only the local host is served; remote connections are not part of this stand-in. */
    public OverthereConnection getConnection() {
        throw new UnsupportedOperationException("Connections to remote hosts are not available");
    }
}
