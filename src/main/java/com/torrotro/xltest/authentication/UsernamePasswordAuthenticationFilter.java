/*
 * Login filter that expects the password parameter Base64-encoded and decodes it as UTF-8 before
 * authentication. The username and the rest of form login follow the standard Spring Security
 * filter.
 */
package com.torrotro.xltest.authentication;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.crypto.codec.Base64;

public class UsernamePasswordAuthenticationFilter extends org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter {
    
    @Override
    protected String obtainPassword(HttpServletRequest request) {
        String requestPassword = super.obtainPassword(request);
        // A null password is passed through unchanged instead of being decoded.
        if (requestPassword != null) {
            return new String(Base64.decode(requestPassword.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } else {
            return requestPassword;
        }
    }
}
