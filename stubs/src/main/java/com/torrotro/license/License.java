// Stand-in for the platform's licence: only the members this project calls.
package com.torrotro.license;

import java.util.EnumMap;
import java.util.Map;

/** A licence's properties; the bootstrap licence is the dummy one. */
public class License {
    private final Map<LicenseProperty, String> values;
    private final boolean dummy;

    public License(Map<LicenseProperty, String> values) {
        this(values, false);
    }

    private License(Map<LicenseProperty, String> values, boolean dummy) {
        this.values = new EnumMap<>(LicenseProperty.class);
        this.values.putAll(values);
        this.dummy = dummy;
    }

    /** What the server runs on while no licence file is installed. */
    public static License bootstrap(String product) {
        Map<LicenseProperty, String> values = new EnumMap<>(LicenseProperty.class);
        values.put(LicenseProperty.PRODUCT, product);
        values.put(LicenseProperty.LICENSED_TO, "Installation Bootstrap License");
        return new License(values, true);
    }

    public boolean isDummyLicense() {
        return dummy;
    }

    /** "" for a property the licence does not set. */
    public String getStringValue(LicenseProperty property) {
        String value = values.get(property);
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        return "License" + values;
    }
}
