/*
 * Contract for getting a license from a server and installing it. Callers first request a download
 * URL using registration details, then fetch the license text from that URL, then write it to the
 * local license file.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xltest.domain.RegistrationInfo;

public interface LicenseInstallService {

    void verifyCanInstallNewLicense();

    void downloadAndInstallLicense(String product, RegistrationInfo registrationInfo);

    void downloadAndInstallLicense(String product, String licenseType, RegistrationInfo registrationInfo);

    String downloadLicenseUrl(String product, String licenseType, RegistrationInfo registrationInfo);

    String downloadLicense(String url);

    void installNewLicense(String licenseText);
}
