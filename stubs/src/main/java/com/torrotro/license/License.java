// Stand-in for the platform's licence: only the members this project calls.
package com.torrotro.license;

import java.util.EnumMap;
import java.util.Map;

/** A licence's properties and the signature over them; the bootstrap licence is the dummy one. */
public class License {
    public static final String BOOTSTRAP_LICENSEE = "Installation Bootstrap License";

    private final Map<LicenseProperty, String> values;
    private final String signature;
    private final boolean dummy;

    public License(Map<LicenseProperty, String> values, String signature) {
        this(values, signature, false);
    }

    private License(Map<LicenseProperty, String> values, String signature, boolean dummy) {
        this.values = new EnumMap<>(LicenseProperty.class);
        this.values.putAll(values);
        this.signature = signature;
        this.dummy = dummy;
    }

    /** What the server runs on while no licence file is installed. */
    public static License bootstrap(String product) {
        Map<LicenseProperty, String> values = new EnumMap<>(LicenseProperty.class);
        values.put(LicenseProperty.PRODUCT, product);
        values.put(LicenseProperty.LICENSED_TO, BOOTSTRAP_LICENSEE);
        return new License(values, null, true);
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
