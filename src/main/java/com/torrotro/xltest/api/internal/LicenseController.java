/*
 * Reports, reloads and measures the product license through LicenseService. getLicenseInfo
 * validates the license and sorts the outcome into BOOTSTRAP (sent with status 402), OK, EXPIRED
 * or OTHER_INVALID, the last three sent with 200 and a LicenseInfo body. reload asks the service
 * to re-read the license and maps any failure to 500. daysValid returns the remaining days, or a
 * bare 402 when the count is negative.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.license.License;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xltest.api.v1.InfoController;
import com.torrotro.xltest.domain.LicenseInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Controller
@Path("/api/internal/license")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@NoCache
public class LicenseController {

    private static final Logger LOG = LoggerFactory.getLogger(InfoController.class);

    private final LicenseService licenseService;

    @Autowired
    public LicenseController(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * The status text in the body, not the HTTP code, tells callers an expired or invalid license
     * apart from a good one, since both of those come back with 200.
     */
    @GET
    public Response getLicenseInfo() {
        LicenseInfo licenseInfo = new LicenseInfo();
        try {
            // validate() runs before getLicense(), so a failing license never reaches the
            // dummy-license check below.
            licenseService.validate();
            License license = licenseService.getLicense();
            if (license.isDummyLicense()) {
                licenseInfo.setLicense("BOOTSTRAP");
                licenseInfo.setLicensedTo("Installation Bootstrap License");
                // The bootstrap license returns early with 402 and a body, unlike the other
                // outcomes, which fall through to the 200 response.
                return Response.status(402).entity(licenseInfo).build();
            } else {
                licenseInfo.setLicense("OK");
                licenseInfo.setLicensedTo(license.getStringValue(LicenseProperty.LICENSED_TO));
            }
        } catch (LicensePeriodExpiredException e) {
            LOG.debug("License is expired", e);
            licenseInfo.setLicense("EXPIRED");
        } catch (Exception e) {
            LOG.debug("Could not validate license", e);
            licenseInfo.setLicense("OTHER_INVALID");
        }

        return Response.ok(licenseInfo).build();
    }

    @GET
    @Path("reload")
    public Response reload() {
        try {
            LOG.info("Reloading license");
            licenseService.reload();
            LOG.info("License reloaded");
            return Response.status(Status.OK).build();
        } catch (Exception e) {
            LOG.error("License reload failed", e);
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GET
    @Path("daysValid")
    public Response daysValid() {
        // Zero days still yields 200 with 0; only a negative count is treated as payment required.
        int days = licenseService.getValidPeriod().getDays();
        if (days < 0) {
            return Response.status(402).build();
        }
        return Response.ok(days).build();
    }
}
