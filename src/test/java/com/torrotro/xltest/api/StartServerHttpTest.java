/*
 * Starts the real server on a free local port with a temporary data directory and exercises it
 * over plain HttpURLConnection. The tests cover info and version, the bootstrap licence that
 * answers 402 outside its white list, product registration, login with a session cookie and
 * logout, and a restart on the same data. The call helper opens a connection, sends credentials as
 * a Basic header or a cookie plus an optional form body, and asserts the status, while body reads
 * the response text. The server and port are static and the restart test replaces server, so the
 * class teardown stops whichever server is current.
 */
package com.torrotro.xltest.api;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.typesafe.config.ConfigFactory;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.XLTest;
import com.torrotro.xltest.configuration.SpringContextHolder;
import com.torrotro.xltest.domain.Project;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs shown over HTTP, on the real server started in this JVM (Jetty, filters, security, licence). */
public class StartServerHttpTest {
    /**
     * Basic credentials for admin:admin; call uses the Authorization header for any value starting
     * with "Basic " and the Cookie header otherwise.
     */
    private static final String ADMIN = "Basic " + base64("admin:admin");
    /**
     * One data directory serves the whole class, so the restarted server finds what the first one
     * wrote.
     */
    private static final File DATA = Files.createTempDir();
    private static int port;
    private static XLTest server;

    @BeforeClass
    public static void start() throws Exception {
        // The harness's Elasticsearch node would join this server's local cluster: close it first
        // (the next Harness call boots a fresh one).
        Harness.reset();
        port = Harness.freePort();
        server = Harness.start(DATA, port);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stopWebApp();
        // Clears the data property and Typesafe Config's cached configuration, so later
        // configuration loads in this JVM start afresh.
        System.clearProperty("xlt.data");
        ConfigFactory.invalidateCaches();
    }

    @Test
    public void infoAndVersion() throws Exception {
        // The version body becomes the expected value inside the info JSON.
        String version = body(call("GET", "/api/v1/info/version", ADMIN, null, 200));
        assertTrue(body(call("GET", "/api/v1/info", ADMIN, null, 200)).contains("\"version\":\"" + version + "\""));
    }

    @Test
    public void bootstrapLicenceAnswers402OutsideTheWhiteList() throws Exception {
        // The licence endpoint still sends a body with its 402, which body reads from the error
        // stream.
        assertTrue(body(call("GET", "/api/internal/license", ADMIN, null, 402)).contains("\"license\":\"BOOTSTRAP\""));
        call("GET", "/api/internal/license/reload", ADMIN, null, 200);
        assertEquals("0", body(call("GET", "/api/internal/license/daysValid", ADMIN, null, 200)));
        call("GET", "/api/internal/projects", ADMIN, null, 402);
        call("GET", "/api/v1/projects", ADMIN, null, 402);
    }

    @Test
    public void productRegistration() throws Exception {
        assertTrue(body(call("GET", "/productregistration", ADMIN, null, 200)).contains("<form method=\"post\">"));
        String form = "firstname=A&lastname=B&company=C&country=netherlands&state=utrecht";
        // Without an email the form is refused with 400; with one, registration fails with 503
        // because the licence server cannot be reached.
        call("POST", "/productregistration", ADMIN, form, 400);
        assertTrue(body(call("POST", "/productregistration", ADMIN, form + "&email=a%40b.c", 503)).contains("License server can not be reached"));
    }

    @Test
    public void loginAndLogout() throws Exception {
        call("GET", "/api/v1/info", null, null, 401);
        // The password field carries the base64 of the password, for both the wrong and the right
        // one.
        call("POST", "/login", null, "username=admin&password=" + base64("wrong"), 401);
        // Keeps only the name=value part of Set-Cookie before the first semicolon, to send back as
        // the Cookie header.
        String cookie = call("POST", "/login", null, "username=admin&password=" + base64("admin"), 200).getHeaderField("Set-Cookie").split(";")[0];
        call("GET", "/api/v1/info/version", cookie, null, 200);
        // A logout of a live session answers 401: the client must sign in again.
        call("POST", "/logout", cookie, null, 401);
        // The cookie of the ended session no longer authenticates.
        call("GET", "/api/v1/info/version", cookie, null, 401);
    }

    @Test
    public void restartFindsTheDataOfTheFirstRun() throws Exception {
        Project project = Project.newProject();
        project.setId(Synthetic.createNewProjectId());
        project.setTitle("5 restart");
        SpringContextHolder.getRepositoryService().create(project);
        // setRefresh(true) makes the marker readable at once, before the stop.
        SpringContextHolder.getElasticSearchClient().prepareIndex("5-restart", "marker", "1").setSource("{\"run\":1}").setRefresh(true).get();
        server.stopWebApp();
        // Uses the same data directory and port as the first start, so the checks below read data
        // stored before the stop.
        server = Harness.start(DATA, port);
        assertTrue(XLTest.isRunning());
        assertTrue(SpringContextHolder.getRepositoryService().exists(project.getId()));
        assertTrue(SpringContextHolder.getElasticSearchClient().prepareGet("5-restart", "marker", "1").get().isExists());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a request (credentials: a Basic header or a session cookie; body: a form) and checks its status. */
    private static HttpURLConnection call(String method, String path, String credentials, String form, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a redirect status is seen and asserted as it is.
        connection.setInstanceFollowRedirects(false);
        if (credentials != null) {
            connection.setRequestProperty(credentials.startsWith("Basic ") ? "Authorization" : "Cookie", credentials);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request; the message names the method and path that failed.
        assertEquals(method + " " + path, status, connection.getResponseCode());
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // For status 400 and above the body comes from the error stream, since getInputStream
        // throws on error codes.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
