// Stand-in for the platform's remote-connection library: only the members this project calls.
package com.torrotro.overthere;

/**
 * A connection to a host, giving access to its files.
 */
public interface OverthereConnection {

    OperatingSystemFamily getHostOperatingSystem();

    OverthereFile getFile(String path);

    void close();
}
