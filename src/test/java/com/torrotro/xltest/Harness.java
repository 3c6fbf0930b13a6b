package com.torrotro.xltest;

import com.google.common.io.Files;
import com.typesafe.config.ConfigFactory;
import com.torrotro.xltest.configuration.BootstrapConfiguration;
import com.torrotro.xltest.configuration.SpringContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertEquals;

/**
 * Tries jobs behind the licence check: boots the program's own Spring context once per JVM on a
 * temporary data folder, runs the start-up steps of XLTest, and sends requests to the live
 * controllers and providers through RESTEasy's in-memory dispatcher. Also holds the helpers the test classes share.
 */
public final class Harness {
    /**
     * Shared by every test class in the JVM. reset() clears it, and the next context() then boots
     * a new one.
     */
    private static AnnotationConfigApplicationContext context;
    private static Dispatcher dispatcher;

    private Harness() {
    }

    /**
     * Synchronized so that concurrent first calls boot only one context.
     */
    public static synchronized AnnotationConfigApplicationContext context() throws Exception {
        if (context == null) {
            // The data folder property is set and the config caches are invalidated before the
            // context is built. Otherwise a config loaded earlier would still point at an older
            // folder.
            System.setProperty("xlt.data", Files.createTempDir().getPath());
            ConfigFactory.invalidateCaches();
            System.setProperty("spring.profiles.default", "production");
            context = new AnnotationConfigApplicationContext(BootstrapConfiguration.class);
            // A brand-new repository should need no upgrade. Stopping here keeps tests off a store
            // in an unexpected state.
            if (SpringContextHolder.xlTestViewUpgrader().isUpgradePending()) {
                throw new IllegalStateException("upgrade pending on a fresh repository");
            }
            new DataLoader(SpringContextHolder.getRepositoryService(), SpringContextHolder.getElasticSearchClient(),
                    SpringContextHolder.getEventRepository()).loadBasicData();
            dispatcher = dispatcher(context);
            // The state is set to RUNNING last, after the data is loaded. The boot filter answers
            // 503 while the state is UPGRADING.
            XLTest.state = XlTestState.RUNNING;
        }
        return context;
    }

    /** A dispatcher to the given context's live controllers (@Path beans) and providers (@Provider beans). */
    public static Dispatcher dispatcher(ApplicationContext context) {
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        // These are the context's own bean instances, so requests reach the same singletons the
        // program uses.
        context.getBeansWithAnnotation(Provider.class).values().forEach(dispatcher.getProviderFactory()::registerProviderInstance);
        context.getBeansWithAnnotation(Path.class).values().forEach(dispatcher.getRegistry()::addSingletonResource);
        return dispatcher;
    }

    /** The context a started XLTest keeps in SpringContextHolder. */
    public static ApplicationContext started() throws Exception {
        // Reads the private static field by reflection.
        Field field = SpringContextHolder.class.getDeclaredField("applicationContext");
        field.setAccessible(true);
        return (ApplicationContext) field.get(null);
    }

    public static MockHttpResponse call(String method, String uri, String json) throws Exception {
        context();
        return call(dispatcher, method, uri, json);
    }

    public static MockHttpResponse call(Dispatcher dispatcher, String method, String uri, String json) throws Exception {
        return invoke(dispatcher, request(method, uri, json));
    }

    private static MockHttpRequest request(String method, String uri, String json) throws Exception {
        // Every request accepts JSON. A body and its content type are sent only when json is
        // non-null, encoded as UTF-8.
        MockHttpRequest request = MockHttpRequest.create(method, uri).accept(MediaType.APPLICATION_JSON);
        if (json != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.getBytes(StandardCharsets.UTF_8));
        }
        return request;
    }

    /** Asserts the response's status (showing its body) and returns the body. */
    public static String body(MockHttpResponse response, int status) throws Exception {
        // The body is the assertion message, so a wrong status shows the server's error text.
        assertEquals(response.getContentAsString(), status, response.getStatus());
        return response.getContentAsString();
    }

    /** GETs the uri and returns the body of its 200 answer. */
    public static String get(String uri) throws Exception {
        return body(call("GET", uri, null), 200);
    }

    public static String get(Dispatcher dispatcher, String uri) throws Exception {
        return body(call(dispatcher, "GET", uri, null), 200);
    }

    /** Sends a multipart/mixed POST; parts alternate content type and body (String or byte[]). */
    public static MockHttpResponse multipart(String uri, Object... typesAndBodies) throws Exception {
        context();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The arguments come in pairs, and an odd count throws at i + 1. For example,
        // ("application/json", "{}") writes "--part\r\nContent-Type:
        // application/json\r\n\r\n{}\r\n" and then the closing "--part--\r\n".
        for (int i = 0; i < typesAndBodies.length; i += 2) {
            body.write(("--part\r\nContent-Type: " + typesAndBodies[i] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            Object part = typesAndBodies[i + 1];
            body.write(part instanceof byte[] ? (byte[]) part : part.toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--part--\r\n".getBytes(StandardCharsets.UTF_8));
        return invoke(dispatcher, MockHttpRequest.post(uri).accept(MediaType.APPLICATION_JSON)
                .contentType("multipart/mixed; boundary=part").content(body.toByteArray()));
    }

    /** Invokes the dispatcher with servlet request/response stand-ins (remote host 127.0.0.1, headers ignored). */
    private static MockHttpResponse invoke(Dispatcher dispatcher, MockHttpRequest request) {
        InvocationHandler servlet = (proxy, method, args) -> method.getName().equals("getRemoteHost") ? "127.0.0.1" : null;
        // pushContext puts these into RESTEasy's context for the current thread, where @Context
        // injection finds them during this dispatch.
        ResteasyProviderFactory.pushContext(HttpServletRequest.class, (HttpServletRequest) Proxy.newProxyInstance(
                Harness.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, servlet));
        ResteasyProviderFactory.pushContext(HttpServletResponse.class, (HttpServletResponse) Proxy.newProxyInstance(
                Harness.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, servlet));
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    /** Like call, with one request header (e.g. "ETag"). */
    public static MockHttpResponse call(String method, String uri, String json, String header, String value) throws Exception {
        context();
        return invoke(dispatcher, request(method, uri, json).header(header, value));
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port. The socket is closed before returning, so the
        // caller can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts XLTest in this JVM on the data folder (reset() first: the harness's ES node would join its local cluster). */
    public static XLTest start(File data, int port) throws Exception {
        // Same order as context(): the property is set and the caches are invalidated before
        // XLTest reads its config.
        System.setProperty("xlt.data", data.getPath());
        ConfigFactory.invalidateCaches();
        XLTest xlTest = new XLTest(false);
        xlTest.startWebApp("127.0.0.1", port, "production");
        return xlTest;
    }

    /** A JUnit XML report of the suite; cases named bad* fail. */
    public static String xml(String pkg, String suite, String... cases) {
        // Names go unescaped into single-quoted attributes, so they must not contain ', < or &.
        // For example, xml("p", "S", "ok", "bad1") gives two cases with classname 'p.S', and only
        // bad1 carries a failure.
        StringBuilder b = new StringBuilder("<testsuite name='" + suite + "'>");
        for (String c : cases) {
            b.append("<testcase classname='" + pkg + "." + suite + "' name='" + c + "' time='0.5'>")
                    .append(c.startsWith("bad") ? "<failure message='boom'/>" : "").append("</testcase>");
        }
        return b.append("</testsuite>").toString();
    }

    public static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndContents[i]));
                z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** Creates a v1 JUnit specification with the functional qualifier in the project; returns its id. */
    public static String v1Spec(String project, String title) throws Exception {
        // The title goes unescaped into the JSON, so it must not contain a double quote. The call
        // asserts a 201 answer.
        return new JSONObject(body(call("POST", "/api/v1/projects/" + project + "/testspecifications", "{\"title\":\"" + title
                + "\",\"testToolName\":\"xlt.JUnit\",\"qualificationType\":\"xlt.DefaultFunctionalTestsQualifier\"}"), 201)).getString("id");
    }

    /** Closes the context (its ES node, JCR engine) so another one can start in this JVM; the next call boots a fresh one. */
    public static synchronized void reset() {
        // The dispatcher field is left in place; context() rebuilds it together with the new
        // context.
        if (context != null) {
            context.close();
            context = null;
        }
    }

    /** GETs a server-sent-events route; returns what it wrote to the servlet response's writer. */
    public static String events(String uri) throws Exception {
        context();
        java.io.StringWriter out = new java.io.StringWriter();
        java.io.PrintWriter writer = new java.io.PrintWriter(out);
        // Only getWriter answers. The route's output is read from this writer, not from the
        // MockHttpResponse.
        ResteasyProviderFactory.pushContext(HttpServletResponse.class, (HttpServletResponse) Proxy.newProxyInstance(Harness.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getWriter") ? writer : null));
        // The string holds what the route wrote before invoke returned.
        dispatcher.invoke(MockHttpRequest.get(uri).accept("text/event-stream"), new MockHttpResponse());
        return out.toString();
    }
}
