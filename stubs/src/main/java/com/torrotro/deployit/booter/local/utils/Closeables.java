// Stand-in for the platform's stream helpers: only the members this project calls.
package com.torrotro.deployit.booter.local.utils;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    private Closeables() {
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // quietly
        }
    }
}
