/*
 * Holds each request for a fixed number of milliseconds, then passes it down the filter chain. The
 * delay comes from the "ms" init parameter, so init must run before doFilter.
 */
package com.torrotro.xltest;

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
        // A missing or non-numeric value makes parseInt throw NumberFormatException and init
        // fails. For example, "250" gives a 250 ms pause.
        millisecondsToSlowDown= Integer.parseInt(filterConfig.getInitParameter(MS));
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        try {
            Thread.sleep(millisecondsToSlowDown);
        } catch (InterruptedException e) {
            // The interrupt is kept for the container, and the request still goes on.
            Thread.currentThread().interrupt();
        }
        // Runs only after the pause, so later filters and the servlet see the full delay.
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
