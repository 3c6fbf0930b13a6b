// Stand-in for the platform's licence properties: only the members this project calls.
package com.torrotro.license;

/** The keys of a licence file (written as NAME=value lines). */
public enum LicenseProperty {
    PRODUCT,
    LICENSED_TO,
    /** Last day of validity, yyyy-MM-dd; a licence without one does not expire. */
    EXPIRES_AFTER,
    /** The repository the licence was issued for, when it names one. */
    REPOSITORY_ID
}
