// Stand-in for the platform's server settings: only the members this project calls.
package com.torrotro.deployit;

import com.google.common.base.Supplier;

/**
 * The server's admin account; it logs in to the JCR repository and to the web application.
 */
public class ServerConfiguration {
    private static final String DEFAULT_ADMIN_USERNAME = "admin";
    private static final String DEFAULT_ADMIN_PASSWORD = "admin";

    private String adminUsername;
    private String adminPassword;

    public void setDefaults() {
        if (adminUsername == null) {
            adminUsername = DEFAULT_ADMIN_USERNAME;
        }
        if (adminPassword == null) {
            adminPassword = DEFAULT_ADMIN_PASSWORD;
        }
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public Supplier<char[]> getAdminPasswordSupplier() {
        return () -> adminPassword == null ? null : adminPassword.toCharArray();
    }
}
