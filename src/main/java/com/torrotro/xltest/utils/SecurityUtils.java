/*
 * Sets the JVM-wide SSL trust store from the xlt.truststore.location and xlt.truststore.password
 * settings. When the location is blank, nothing changes. Otherwise the store is first opened with
 * the password, so a missing file, wrong password or bad format fails with a RuntimeException
 * before any system property is set.
 */
package com.torrotro.xltest.utils;

import com.typesafe.config.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SecurityUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityUtils.class);

    private SecurityUtils() {
        // intentionally blank
    }
    
    public static void configureTrustStore(Config config) {
        String trustStorePath = config.getString("xlt.truststore.location");
        // Both keys are read before the blank check, so Typesafe Config throws if either key is
        // absent, even when no trust store is wanted.
        String password = config.getString("xlt.truststore.password");

        if (!StringUtils.hasText(trustStorePath)) {
            return;
        }
        
        verifyTrustStore(trustStorePath, password);
        // These are global JVM properties and affect SSL connections made anywhere in the process
        // after this point.
        System.setProperty("javax.net.ssl.trustStore", trustStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", password);
    }
    
    private static void verifyTrustStore(String location, String password) {
        try (FileInputStream fis = new FileInputStream(location)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading the store with the password checks the password and file format; the loaded
            // KeyStore itself is then discarded.
            ks.load(fis, password.toCharArray());
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
            LOG.error("Failed to open trustStore", e);
            throw new RuntimeException("Failed to open trustStore", e);
        }
    }
}
