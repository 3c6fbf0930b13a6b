/*
 * Tags the log lines written while a request is handled with the user name from the Spring
 * Security context, and removes the tag afterwards.
 */
package com.torrotro.xltest.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Puts the authenticated user's name under "username" in the logging MDC while the request runs.
 */
public class AuthenticatedUserToMdcFilter implements Filter {
    public static final String USERNAME = "username";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in the context, no username is put, and log lines for the request
        // carry none.
        if (authentication != null) {
            MDC.put(USERNAME, authentication.getName());
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // Removed in finally, even when the chain throws, so a later request on the same
            // thread does not log under this user's name.
            MDC.remove(USERNAME);
        }
    }

    @Override
    public void destroy() {
    }
}
