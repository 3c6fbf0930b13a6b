// Stand-in for the platform's upgrade version: only the members this project calls.
package com.torrotro.deployit.server.api.upgrade;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A component's version "x.y.z" or "x.y.z#n"; a missing "#n" counts as 0. */
public final class Version implements Comparable<Version> {
    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:#(\\d+))?");

    private final String component;
    private final String version;
    private final int[] parts = new int[4];

    private Version(String component, String version) {
        Matcher m = FORMAT.matcher(version);
        if (component == null || !m.matches()) {
            throw new IllegalArgumentException(String.format("Invalid version [%s] for component [%s]", version, component));
        }
        for (int i = 0; i < 4; i++) {
            parts[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
        }
        this.component = component;
        this.version = version;
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version o) {
        int c = component.compareTo(o.component);
        for (int i = 0; c == 0 && i < 4; i++) {
            c = Integer.compare(parts[i], o.parts[i]);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, parts[0], parts[1], parts[2], parts[3]);
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
