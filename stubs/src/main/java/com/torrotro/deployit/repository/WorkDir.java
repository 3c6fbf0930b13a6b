// Stand-in for the platform's working folder of a read: only the members this project calls.
package com.torrotro.deployit.repository;

import java.io.File;

/** A folder a read may unpack files into; CIs of this repository carry no files, so reads ignore it. */
public class WorkDir {
    private final File path;

    public WorkDir(File path) {
        this.path = path;
    }

    public File getPath() {
        return path;
    }
}
