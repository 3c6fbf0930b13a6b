// Stand-in for the platform's release info: only the members this project calls.
package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build date from a class-path properties resource ("version", "date").
 */
public class ReleaseInfo {
    private final Properties properties = new Properties();

    public ReleaseInfo(String resource) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getDate() {
        return properties.getProperty("date");
    }
}
