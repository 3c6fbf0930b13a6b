// Stand-in for the platform's local host CI: only the members this project calls.
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.local.LocalConnection;

/** The machine this server runs on. */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "The machine this server runs on")
public class LocalHost extends Host {
    @Override
    public OverthereConnection getConnection() {
        return new LocalConnection("local", new ConnectionOptions());
    }
}
