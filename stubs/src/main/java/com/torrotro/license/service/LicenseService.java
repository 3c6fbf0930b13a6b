// Stand-in for the platform's licence service: only the members this project calls.
package com.torrotro.license.service;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;

import java.io.IOException;

import org.joda.time.Period;

public interface LicenseService {
    /** Called once the CI repository exists. */
    void initialize(RepositoryService repositoryService);

    License getLicense();

    /** Throws when the current licence is not valid. */
    void validate();

    /** Throws when the given licence is not valid for this product; returns when it is. */
    void validate(License license);

    /** Reads the licence file again (the bootstrap licence when there is none). */
    void reload() throws IOException;

    /** Days from today to the licence's last day, negative once it has expired. */
    Period getValidPeriod();
}
