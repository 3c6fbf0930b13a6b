/*
 * Servlet filter that lets a request through only while a usable license is installed. `init`
 * looks up the `LicenseService` bean from the Spring web application context once, and `doFilter`
 * relies on that field. On every request, `doFilter` reads the current license and checks that it
 * is not the bootstrap license, then checks that `validate()` succeeds. Requests that fail these
 * checks get an HTTP 402 error instead of reaching the chain.
 */
package com.torrotro.xltest.authentication;

import com.google.common.base.Preconditions;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * License check filter.
 */
public class XltestLicenseCheckFilter implements Filter {

    /**
     * A license whose licensee equals this text exactly is refused, even when it validates.
     */
    private static final String BOOTSTRAP_LICENSE_LICENSEE = "Installation Bootstrap License";

    private static final Logger log = LoggerFactory.getLogger(XltestLicenseCheckFilter.class);

    /**
     * Set once in `init`; `doFilter` dereferences it without a check, so `init` must have run
     * first.
     */
    private LicenseService licenseService;

    public void init(FilterConfig filterConfig) throws ServletException {
        log.trace("Added LicenseCheckFilter to the mix.");
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext());
        // `Preconditions.checkNotNull` throws `NullPointerException` with this message, so the
        // filter fails to start when no Spring root context is registered on the servlet context.
        Preconditions.checkNotNull(ctx, "LicenseCheckFilter: Could not find web application context");
        licenseService = ctx.getBean(LicenseService.class);
        Preconditions.checkNotNull(licenseService, "LicenseCheckFilter: Could not find license check service");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        License license = licenseService.getLicense();
        // Passes when the license is not the bootstrap one and either validation succeeds or the
        // response is not HTTP. The bootstrap test comes first, so a bootstrap license is refused
        // without calling `validate()`.
        if (!isBootstrapLicense(license) && (licenseIsValid() || !(response instanceof HttpServletResponse))) {
            chain.doFilter(request, response);
        } else {
            log.debug("This license is invalid: {}", license);
            HttpServletResponse hsr = (HttpServletResponse) response;
            // 402 is the HTTP Payment Required status.
            hsr.sendError(402, "License expired");
        }
    }

    private boolean isBootstrapLicense(License license) {
        // Case-sensitive exact match on the licensee property.
        return license.getStringValue(LicenseProperty.LICENSED_TO).equals(BOOTSTRAP_LICENSE_LICENSEE);
    }

    /**
     * Validity is signalled only by `validate()` returning normally; any exception is logged at
     * debug and counts as invalid.
     */
    private boolean licenseIsValid() {
        try {
            licenseService.validate();
            return true;
        } catch (Exception e) {
            log.debug("Invalid license:", e);
            return false;
        }
    }

    public void destroy() {
    }
}
