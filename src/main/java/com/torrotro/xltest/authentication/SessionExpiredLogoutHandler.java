/*
 * Logout handler that only sets the response status to 401 Unauthorized; it writes no body and
 * sends no redirect.
 */
package com.torrotro.xltest.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class SessionExpiredLogoutHandler implements LogoutHandler {

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

}
