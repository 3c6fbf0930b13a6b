/*
 * Decides between development and production mode from the DEV_MODE environment variable, and
 * provides a fixed web directory path relative to the working directory.
 */
package com.torrotro.xltest;

import java.io.File;

public class Environment {
    public static final File WEB_PATH = new File("../../main/web/");
    public static final String DEVMODE = "DEV_MODE";

    public static boolean isProduction() {
        return !isDevelopment();
    }

    public static boolean isDevelopment() {
        // An unset variable gives null, which Boolean.valueOf treats as false, so production is
        // the default; only a case-insensitive "true" selects development.
        return Boolean.valueOf(System.getenv(DEVMODE));
    }

    public static File getWebPath() {
        return Environment.WEB_PATH;
    }
    
    private Environment() {}
}
