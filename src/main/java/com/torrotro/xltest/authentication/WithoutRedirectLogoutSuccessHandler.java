/*
 * Logout success handler that sends no redirect. When no authentication was present at logout it
 * sets status 200; otherwise it leaves the status untouched.
 */
package com.torrotro.xltest.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

public class WithoutRedirectLogoutSuccessHandler implements LogoutSuccessHandler {
    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        if (authentication == null) {
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }
}
