// Stand-in for the platform's Spring start-up listener: only the members this project calls.
package com.torrotro.deployit.jetty;

import javax.servlet.ServletContextEvent;

import org.jboss.resteasy.plugins.spring.SpringContextLoaderListener;

/**
 * Builds the Spring context from the init parameters contextClass and contextConfigLocation and
 * publishes it as the root web application context. RESTEasy's Spring support (which needs
 * ResteasyBootstrap to have run first) registers the context's @Path beans as resources and its
 * @Provider beans as providers. The servlet container only logs a failing listener, so the
 * failure is kept for checkCorrectlyInitialized().
 */
public class DeployitSpringContextLoaderListener extends SpringContextLoaderListener {
    private static volatile boolean initialized;
    private static volatile Throwable failure;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        initialized = false;
        failure = null;
        try {
            super.contextInitialized(event);
            initialized = true;
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        }
    }

    public static void checkCorrectlyInitialized() {
        if (!initialized) {
            throw new IllegalStateException("The Spring context did not start", failure);
        }
    }
}
