// Stand-in for the platform's licence filter: only the members this project calls.
package com.torrotro.license;

import com.google.common.base.Splitter;
import com.torrotro.license.service.LicenseService;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Answers 402 to every request unless its path is white-listed (init parameter "whiteListedPaths",
 * comma separated; a listed path also covers the paths below it) or the installed licence is a
 * valid one that is not the bootstrap licence.
 */
public class LicenseValidationFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidationFilter.class);

    private List<String> whiteListedPaths;
    private ServletContext servletContext;

    @Override
    public void init(FilterConfig filterConfig) {
        servletContext = filterConfig.getServletContext();
        String paths = filterConfig.getInitParameter("whiteListedPaths");
        whiteListedPaths = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(paths == null ? "" : paths);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String path = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
        if (isWhiteListed(path) || isLicensed()) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(402, "No valid license");
        }
    }

    private boolean isWhiteListed(String path) {
        for (String white : whiteListedPaths) {
            if (path.equals(white) || path.startsWith(white.endsWith("/") ? white : white + "/")) {
                return true;
            }
        }
        return false;
    }

    private boolean isLicensed() {
        LicenseService licenseService = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext).getBean(LicenseService.class);
        License license = licenseService.getLicense();
        if (license.isDummyLicense()) {
            return false;
        }
        try {
            licenseService.validate();
            return true;
        } catch (RuntimeException e) {
            LOG.debug("Invalid license {}", license, e);
            return false;
        }
    }

    @Override
    public void destroy() {
    }
}
