// Stand-in for the platform's remote-connection library: only the members this project calls.
package com.torrotro.overthere.local;

import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;

import java.io.File;

/**
 * A connection to this machine's file system.
 */
public class LocalConnection implements OverthereConnection {

    public LocalConnection(String protocol, ConnectionOptions options) {
    }

    @Override
    public OperatingSystemFamily getHostOperatingSystem() {
        return OperatingSystemFamily.getLocalHostOperatingSystemFamily();
    }

    @Override
    public LocalFile getFile(String path) {
        return new LocalFile(this, new File(path));
    }

    /**
     * A local connection holds nothing open, so its files stay usable after closing.
     */
    @Override
    public void close() {
    }
}
