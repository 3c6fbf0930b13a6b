// Stand-in for the platform's licence reader: only the members this project calls.
package com.torrotro.license;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a licence file: NAME=value lines, one per LicenseProperty, and a SIGNATURE line (not
 * kept: no key to verify it is installed). Blank lines and lines starting with '#' are skipped.
 */
public final class LicenseReader {
    private LicenseReader() {
    }

    public static License readLicense(File file) throws IOException {
        Map<LicenseProperty, String> values = new EnumMap<>(LicenseProperty.class);
        for (String line : Files.readLines(file, Charsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IOException("Not a licence file: " + file);
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (!key.equals("SIGNATURE")) {
                try {
                    values.put(LicenseProperty.valueOf(key), value);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown licence property " + key + " in " + file);
                }
            }
        }
        return new License(values);
    }
}
