package com.torrotro.xltest.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SlowdownFilter implements Filter {
    public static final String MS = "ms";

    private int millisecondsToSlowDown = 0;

    public void init(FilterConfig filterConfig) throws ServletException {
        // The "ms" init parameter must be present and a valid integer, or init throws.
        millisecondsToSlowDown = Integer.parseInt(filterConfig.getInitParameter(MS));
    }

    /**
     * Delays every request before passing it on; if the sleep is interrupted, the interrupt is kept
     * for the container and the request still goes on.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            Thread.sleep(millisecondsToSlowDown);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        chain.doFilter(request, response);
    }

    public void destroy() {

    }
}
