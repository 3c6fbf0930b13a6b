package com.torrotro.xltest.domain;

/**
 * Holds the license text and licensee; the status constants are plain strings, and this class
 * never sets or checks a status itself.
 */
public class LicenseInfo {
    /**
     * License status indicating the current valid license is a bootstrap license.
     */
    public static final String BOOTSTRAP = "BOOTSTRAP";

    /**
     * License status indicating the current valid license is an expired license.
     */
    public static final String EXPIRED = "EXPIRED";

    /**
     * License status indicating a current, valid, non-bootstrap license.
     */
    public static final String OK = "OK";

    /**
     * License status indicating the license is invalid but does not qualify
     * as {@link #BOOTSTRAP} or {@link #EXPIRED}.
     */
    public static final String OTHER_INVALID = "OTHER_INVALID";

    private String license;
    private String licensedTo;

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }
}
