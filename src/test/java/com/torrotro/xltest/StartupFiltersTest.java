/*
 * Drives the two servlet filters that gate requests at startup by calling doFilter directly, with
 * JDK dynamic proxies standing in for the request, response, chain and config. Each proxy answers
 * a method from a name-keyed map and records sendError or doFilter calls in the shared seen map.
 * filter() clears that map before a request and afterwards reports either "passed" or the error
 * code sent. The licence test reaches a real RegistrationLicenseService through a Spring context
 * held by the fake ServletContext, and the boot test switches the static XLTest.state.
 */
package com.torrotro.xltest;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.torrotro.license.LicenseValidationFilter;
import com.torrotro.license.service.RegistrationLicenseService;
import com.torrotro.xltest.api.AllowAccessWhenDoneBootingFilter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.web.context.support.StaticWebApplicationContext;

import static org.junit.Assert.*;

public class StartupFiltersTest {
    /**
     * Every proxy writes here and filter() resets it, so it holds only the calls made during the
     * latest request.
     */
    private final Map<String, Object> seen = new HashMap<>();

    /** A servlet API object answering the given methods by name and recording sendError's code. */
    private <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // sendError stores its Integer status code, while the chain's doFilter stores true
            // because its first argument is a request.
            if (method.getName().equals("sendError") || method.getName().equals("doFilter")) {
                seen.put(method.getName(), args[0] instanceof Integer ? args[0] : true);
            }
            // Methods absent from the map answer null, so an unlisted method with a primitive
            // return type would fail on unboxing.
            return answers.get(method.getName());
        }));
    }

    private Object filter(javax.servlet.Filter filter, String path) throws Exception {
        seen.clear();
        HttpServletRequest request = fake(HttpServletRequest.class, ImmutableMap.of("getRequestURI", path, "getContextPath", ""));
        filter.doFilter(request, fake(HttpServletResponse.class, ImmutableMap.of()), fake(FilterChain.class, ImmutableMap.of()));
        return seen.containsKey("doFilter") ? "passed" : seen.get("sendError");
    }

    @Test
    public void licenceFilterPassesOnlyTheWhiteListWhileNoValidLicenceIsInstalled() throws Exception {
        File dir = Files.createTempDir();
        File licenceFile = new File(dir, "licence.lic");
        StaticWebApplicationContext spring = new StaticWebApplicationContext();
        spring.refresh();
        RegistrationLicenseService licenses = new RegistrationLicenseService(licenceFile.getPath(), "XL TestView", () -> "repo");
        spring.getBeanFactory().registerSingleton("licenseService", licenses);
        // Every getAttribute name answers with the Spring context, so the filter finds it
        // whichever attribute key it reads.
        ServletContext servletContext = fake(ServletContext.class, ImmutableMap.of("getAttribute", spring));
        LicenseValidationFilter filter = new LicenseValidationFilter();
        filter.init(fake(FilterConfig.class, ImmutableMap.of("getServletContext", servletContext,
                "getInitParameter", "/api/internal/license,/api/v1/info")));

        // This path shares its prefix with the white-listed /api/v1/info, yet the assertion
        // expects it to be refused.
        assertEquals(402, filter(filter, "/api/v1/infos"));

        // A licence file for this product, still in its period, is not valid either: nothing can
        // verify its signature.
        Files.write("PRODUCT=XL TestView\nLICENSED_TO=Someone\nEXPIRES_AFTER=2999-01-01\nSIGNATURE=abc\n", licenceFile, StandardCharsets.UTF_8);
        licenses.reload();
        // The reload did replace the dummy licence, so the 402 below comes from the licence
        // itself, not from an unread file.
        assertFalse(licenses.getLicense().isDummyLicense());
        assertEquals(402, filter(filter, "/api/internal/projects"));
    }

    @Test
    public void bootFilterRefusesUntilRunning() throws Exception {
        AllowAccessWhenDoneBootingFilter filter = new AllowAccessWhenDoneBootingFilter();
        // XLTest.state is static and shared across the JVM, so it is restored in finally even when
        // an assertion fails.
        XlTestState before = XLTest.state;
        try {
            XLTest.state = XlTestState.UPGRADING;
            assertEquals(503, filter(filter, "/api/v1/info"));
            XLTest.state = XlTestState.RUNNING;
            assertEquals("passed", filter(filter, "/api/v1/info"));
        } finally {
            XLTest.state = before;
        }
    }
}
