// Stand-in for the platform's remote-connection library: only the members this project calls.
package com.torrotro.overthere;

import java.io.File;

public enum OperatingSystemFamily {
    WINDOWS("\\"),
    UNIX("/");

    private final String fileSeparator;

    OperatingSystemFamily(String fileSeparator) {
        this.fileSeparator = fileSeparator;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    public static OperatingSystemFamily getLocalHostOperatingSystemFamily() {
        return File.separatorChar == '\\' ? WINDOWS : UNIX;
    }
}
