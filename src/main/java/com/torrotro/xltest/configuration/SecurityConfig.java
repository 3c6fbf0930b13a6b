/*
 * Wires Spring Security to the single admin account from ServerConfiguration. The authentication
 * manager built by the first configure method is handed to the custom login filter built by the
 * second, which takes the place of Spring's own form-login filter. Logout goes through a
 * session-expiry handler and answers without a redirect.
 */
package com.torrotro.xltest.configuration;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xltest.authentication.SessionExpiredLogoutHandler;
import com.torrotro.xltest.authentication.UsernamePasswordAuthenticationFilter;
import com.torrotro.xltest.authentication.WithoutRedirectLogoutSuccessHandler;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Gives the "springSecurityFilterChain" bean that XLTest's DelegatingFilterProxy calls. Every
 * request needs the server's admin: a login form posted to /login (password Base64-encoded) keeps
 * the user in the session until /logout; API clients send HTTP basic instead.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    @Autowired
    private ServerConfiguration serverConfiguration;

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // The admin name and password are read on each lookup, not when the manager is built; any
        // other user name fails as not found.
        auth.userDetailsService(username -> {
            if (!username.equals(serverConfiguration.getAdminUsername())) {
                throw new UsernameNotFoundException(username);
            }
            // The password is fetched at lookup time and returned with the single ROLE_ADMIN
            // authority.
            String password = new String(serverConfiguration.getAdminPasswordSupplier().get());
            return new User(username, password, AuthorityUtils.createAuthorityList("ROLE_ADMIN"));
        });
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        UsernamePasswordAuthenticationFilter login = new UsernamePasswordAuthenticationFilter();
        // The custom filter needs the manager configured above to authenticate anything.
        login.setAuthenticationManager(authenticationManager());
        // No pages to go to: a login answers 200, a failed one 401.
        login.setAuthenticationSuccessHandler((request, response, authentication) -> response.setStatus(HttpServletResponse.SC_OK));
        // Built without a failure URL, which is why it sends a status instead of redirecting.
        login.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler());
        // With CSRF off, the posted login and logout need no token; httpBasic lets clients without
        // a session authenticate on each request, and the last rule requires authentication for
        // every other path.
        http.csrf().disable()
                .addFilterAt(login, org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter.class)
                .logout().addLogoutHandler(new SessionExpiredLogoutHandler()).logoutSuccessHandler(new WithoutRedirectLogoutSuccessHandler())
                .and().httpBasic().realmName("XL TestView")
                .and().authorizeRequests().anyRequest().authenticated();
    }
}
