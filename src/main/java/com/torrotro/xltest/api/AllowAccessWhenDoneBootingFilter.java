/*
 * Servlet filter that gates every request on the XLTest start-up state; it keeps no state of its
 * own, so init and destroy do nothing.
 */
package com.torrotro.xltest.api;

import com.torrotro.xltest.XLTest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 503 to every request until start-up (upgrades, data loading) has brought the server to
 * RUNNING.
 */
public class AllowAccessWhenDoneBootingFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Checked on each request, so access opens as soon as the state changes, with no restart
        // of the filter; until then the chain never runs, and the 503 message tells upgrading
        // apart from starting.
        if (XLTest.isRunning()) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    XLTest.isUpgrading() ? "XL TestView is upgrading" : "XL TestView is starting");
        }
    }

    @Override
    public void destroy() {
    }
}
