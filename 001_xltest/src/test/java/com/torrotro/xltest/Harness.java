package com.torrotro.xltest;

import com.google.common.io.Files;
import com.typesafe.config.ConfigFactory;
import com.torrotro.xltest.configuration.BootstrapConfiguration;
import com.torrotro.xltest.configuration.SpringContextHolder;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Tries jobs behind the licence check: boots the program's own Spring context once per JVM on a
 * temporary data folder, runs the start-up steps of XLTest, and sends requests to the live
 * controllers and providers through RESTEasy's in-memory dispatcher.
 */
public final class Harness {
    private static AnnotationConfigApplicationContext context;
    private static Dispatcher dispatcher;

    private Harness() {
    }

    public static synchronized AnnotationConfigApplicationContext context() throws Exception {
        if (context == null) {
            System.setProperty("xlt.data", Files.createTempDir().getPath());
            ConfigFactory.invalidateCaches();
            System.setProperty("spring.profiles.default", "production");
            context = new AnnotationConfigApplicationContext(BootstrapConfiguration.class);
            if (SpringContextHolder.xlTestViewUpgrader().isUpgradePending()) {
                throw new IllegalStateException("upgrade pending on a fresh repository");
            }
            new DataLoader(SpringContextHolder.getRepositoryService(), SpringContextHolder.getElasticSearchClient(),
                    SpringContextHolder.getEventRepository()).loadBasicData();
            dispatcher = MockDispatcherFactory.createDispatcher();
            context.getBeansWithAnnotation(Provider.class).values().forEach(dispatcher.getProviderFactory()::registerProviderInstance);
            context.getBeansWithAnnotation(Path.class).values().forEach(dispatcher.getRegistry()::addSingletonResource);
            XLTest.state = XlTestState.RUNNING;
        }
        return context;
    }

    public static MockHttpResponse call(String method, String uri, String json) throws Exception {
        context();
        MockHttpRequest request = MockHttpRequest.create(method, uri).accept(MediaType.APPLICATION_JSON);
        if (json != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.getBytes(StandardCharsets.UTF_8));
        }
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }
}
