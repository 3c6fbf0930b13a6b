/*
 * Fetches a license from a remote license server and installs it into a local file.
 * downloadAndInstallLicense runs three steps in order. downloadLicenseUrl POSTs the registration
 * info as JSON to baseUrl/product/licenseType and reads a download link from the reply.
 * downloadLicense GETs that link as plain text. installNewLicense validates the text before
 * copying it over the license file and telling the LicenseService to reload. One JAX-RS Client,
 * built in the constructor, serves both HTTP calls, and network or HTTP failures surface as
 * LicenseInstallationFailedException.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.google.common.io.Files;
import com.torrotro.license.License;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xltest.domain.RegistrationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.json.JsonObject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInstallServiceImpl implements LicenseInstallService {
    /**
     * Target that installNewLicense overwrites; its writability is what verifyCanInstallNewLicense
     * checks.
     */
    private final File licenseFile;
    private final String baseUrl;
    private final Client client;
    private final LicenseService licenseService;

    private static final Logger LOG = LoggerFactory.getLogger(LicenseInstallServiceImpl.class);

    public LicenseInstallServiceImpl(String licensePath, LicenseService licenseService, String baseUrl) {
        this.licenseFile = new File(licensePath);
        this.baseUrl = baseUrl;
        this.licenseService = licenseService;
        // The client is created once and reused for the link request and the license download.
        this.client = ClientBuilder.newClient();
    }

    @Override
    public void downloadAndInstallLicense(String product, String licenseType, RegistrationInfo registrationInfo) {
        String url = downloadLicenseUrl(product, licenseType, registrationInfo);

        String licenseText = downloadLicense(url);
        installNewLicense(licenseText);
    }

    @Override
    public void verifyCanInstallNewLicense() {
        // File.canWrite also returns false when the file does not exist yet, so a missing license
        // file is rejected too.
        if (!licenseFile.canWrite()) {
            throw new LicenseFileAccessException();
        }
    }

    @Override
    public void downloadAndInstallLicense(String product, RegistrationInfo registrationInfo) {
        // The two-argument overload always requests the "free" license type.
        final String defaultLicenseType = "free";
        downloadAndInstallLicense(product, defaultLicenseType, registrationInfo);
    }

    @Override
    public String downloadLicenseUrl(String product, String licenseType, RegistrationInfo registrationInfo) {
        String url;
        // An incomplete registration is rejected before any network traffic happens.
        if (registrationInfo.isValid()) {
            LOG.info("Requesting license from server [{}]", baseUrl);
            // Product and type become path segments, e.g. baseUrl B, product "p", type "free"
            // gives B/p/free.
            UriBuilder uriBuilder = UriBuilder.fromUri(baseUrl).path(product).path(licenseType);
            WebTarget target = client.target(uriBuilder);
            JsonObject jsonObject = registrationInfo.toJsonObject();
            Invocation invocation = target.request(MediaType.APPLICATION_JSON_TYPE).buildPost(Entity.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE));

            Response response;
            try {
                // Only the send itself is guarded here, so transport failures are reported as the
                // server being unreachable.
                response = invocation.invoke();
            } catch (Exception e) {
                LOG.debug("Could not download license. License server can not be reached.", e);
                throw new LicenseInstallationFailedException("Could not download license. License server can not be reached.");
            }

            // Any status other than exactly 200, including other 2xx codes, is treated as a
            // failure.
            if (response.getStatus() == 200) {
                Map<String, String> result = response.readEntity(Map.class);
                // The reply body is read as a map and the URL is taken from its "link" entry;
                // Map.get yields null if that key is absent.
                url = result.get("link");
            } else {
                LOG.debug("Could not download license. Got response: {}", response.getStatus());
                throw new LicenseInstallationFailedException("Could not download license. Got response: " + response.getStatus());
            }
        } else {
            throw new IllegalArgumentException("RegistrationInfo misses information: " + registrationInfo.toString());
        }

        return url;
    }

    @Override
    public String downloadLicense(String url) {
        try {
            // The synchronous get(String.class) throws for non-success responses as well as
            // connection errors, and both are wrapped with their cause kept.
            return client.target(url).request().get(String.class);
        } catch (Exception e) {
            LOG.debug("Could not install license. Got response {}", e);
            throw new LicenseInstallationFailedException("Could not install license.", e);
        }
    }

    @Override
    public void installNewLicense(String licenseText) {
        // The writability check runs first, so an unwritable target fails before any temp file is
        // created.
        verifyCanInstallNewLicense();
        try {
            // The text is staged in a temp file (prefix "license", suffix "tmp") because
            // LicenseReader reads from a File.
            File tempFile = File.createTempFile("license", "tmp");
            Files.write(licenseText, tempFile, StandardCharsets.UTF_8);
            // Validate the downloaded license before it replaces the current one
            License tmpLicense = LicenseReader.readLicense(tempFile);
            licenseService.validate(tmpLicense);
            // The copy is reached only after validation succeeds.
            Files.copy(tempFile, licenseFile);
            LOG.info("Wrote license to license file. Reloading the license.");
            // Reloading comes after the copy so the service picks up the newly written file.
            licenseService.reload();
        } catch (IOException e) {
            // I/O failures while staging, reading or copying are rethrown unchecked, keeping the
            // cause.
            throw new RuntimeException(e);
        }
    }
}
