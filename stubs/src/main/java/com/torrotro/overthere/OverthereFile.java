// Stand-in for the platform's remote-connection library: only the members this project calls.
package com.torrotro.overthere;

import java.io.InputStream;
import java.util.List;

/**
 * A file or folder on a host reached through a connection.
 */
public interface OverthereFile {

    OverthereConnection getConnection();

    String getPath();

    String getName();

    OverthereFile getParentFile();

    boolean isDirectory();

    long lastModified();

    List<OverthereFile> listFiles();

    InputStream getInputStream();

    /**
     * Copies this file to dest, or the content of this folder into the folder dest.
     */
    void copyTo(OverthereFile dest);
}
