// Stand-in for the platform's licence service: only the members this project calls.
package com.torrotro.license.service;

import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseReader;

import java.io.File;
import java.io.IOException;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the licence read from the licence file, or the bootstrap licence while that file does not
 * exist. The bootstrap licence passes validate() but unlocks nothing. A licence from a file must
 * be for this product and repository and still in its period, and then its signature must verify
 * against the vendor's public key: no such key is part of this build, so no licence file can ever
 * be valid.
 */
public class RegistrationLicenseService implements LicenseService {
    private static final Logger LOG = LoggerFactory.getLogger(RegistrationLicenseService.class);

    private final File licenseFile;
    private final String product;
    private final RepositoryMetadataService repositoryMetadataService;
    private volatile License license;

    public RegistrationLicenseService(String licenseFile, String product, RepositoryMetadataService repositoryMetadataService) throws IOException {
        this.licenseFile = new File(licenseFile);
        this.product = product;
        this.repositoryMetadataService = repositoryMetadataService;
        reload();
    }

    @Override
    public void initialize(RepositoryService repositoryService) {
        // The licences this service knows set no limit on the number of CIs, so the repository is
        // not consulted.
    }

    @Override
    public License getLicense() {
        return license;
    }

    @Override
    public void validate() {
        validate(license);
    }

    @Override
    public void validate(License license) {
        if (license.isDummyLicense()) {
            return;
        }
        if (!product.equals(license.getStringValue(LicenseProperty.PRODUCT))) {
            throw new IllegalStateException("The licence is not for " + product);
        }
        String repositoryId = license.getStringValue(LicenseProperty.REPOSITORY_ID);
        if (!repositoryId.isEmpty() && !repositoryId.equals(repositoryMetadataService.getRepositoryId())) {
            throw new IllegalStateException("The licence is for another repository");
        }
        if (daysLeft(license) < 0) {
            throw new LicensePeriodExpiredException("The licence expired on " + license.getStringValue(LicenseProperty.EXPIRES_AFTER));
        }
        throw new IllegalStateException("The licence signature cannot be verified: no licence key is installed");
    }

    @Override
    public synchronized void reload() throws IOException {
        if (licenseFile.exists()) {
            license = LicenseReader.readLicense(licenseFile);
            LOG.info("Read the licence file {}", licenseFile);
        } else {
            license = License.bootstrap(product);
            LOG.info("No licence file {}: running on the bootstrap licence", licenseFile);
        }
    }

    @Override
    public Period getValidPeriod() {
        return Period.days(daysLeft(license));
    }

    /** A licence without a last day counts zero days ahead. */
    private static int daysLeft(License license) {
        String expiresAfter = license.getStringValue(LicenseProperty.EXPIRES_AFTER);
        if (expiresAfter.isEmpty()) {
            return 0;
        }
        return new Period(LocalDate.now(), LocalDate.parse(expiresAfter), PeriodType.days()).getDays();
    }
}
