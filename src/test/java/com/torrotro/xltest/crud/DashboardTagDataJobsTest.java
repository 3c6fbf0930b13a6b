/*
 * Exercises dashboards, tags and raw configuration data through the internal REST API with
 * Harness.call, asserting statuses and, through ProjectJobsTest.assertError, error keys. The
 * dashboard test builds a project with one specification. It then creates, lists, updates,
 * duplicates and deletes dashboards whose tiles point at that specification, and checks that
 * deleting the specification reaches the tiles. The raw data test covers create, conflict,
 * validation, filtered listing, update, move and delete. It ends by capturing root-logger output
 * to check that a malformed body's values are not logged.
 */
package com.torrotro.xltest.crud;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.read.ListAppender;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static com.torrotro.xltest.Harness.call;
import static com.torrotro.xltest.crud.ProjectJobsTest.assertError;
import static com.torrotro.xltest.crud.ProjectJobsTest.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dashboards (tiles on a specification, duplicate), tags and raw CI data. */
public class DashboardTagDataJobsTest {
    static final String D = "/api/internal/dashboards";

    static String id(MockHttpResponse r) throws Exception {
        // Takes the first id value of a body that begins with it and unescapes JSON slashes, so
        // {"id":"a\/b",...} gives a/b.
        return r.getContentAsString().replaceAll("^\\{\"id\":\"([^\"]+)\".*", "$1").replace("\\/", "/");
    }

    static String tile(String title) {
        // The tile has an empty id for the server to fill; the copy check below shows tile ids
        // nested under their dashboard's id.
        return "{\"id\":\"\",\"type\":\"xlt.DashboardTile\",\"title\":\"" + title + "\",\"testSpecification\":\"Configuration/Projects/d6p/d6s\"}";
    }

    @Test
    public void dashboardsWithTilesOnASpecification() throws Exception {
        call("POST", "/api/internal/projects", project("d6p", "D6 Project"));
        call("POST", "/api/internal/projects/d6p/testspecifications", "{\"id\":\"Configuration/Projects/d6p/d6s\",\"title\":\"D6 S\",\"testToolName\":\"xlt.JUnit\"}");
        MockHttpResponse one = call("POST", D, "{\"type\":\"xlt.Dashboard\",\"title\":\"D6 one\",\"autoReloadInterval\":5,\"dashboardTiles\":[" + tile("t1") + "]}");
        assertEquals(201, one.getStatus());
        String d1 = id(one);
        // The posted interval 5 is expected back as 10.
        assertTrue(d1, d1.startsWith("Configuration/Dashboards/") && one.getContentAsString().contains("\"autoReloadInterval\":10"));
        MockHttpResponse two = call("POST", D, "{\"type\":\"xlt.Dashboard\",\"title\":\"D6 two\"}");
        assertEquals(201, two.getStatus());
        assertError(call("POST", D, "{\"type\":\"xlt.Dashboard\",\"title\":\"\"}"), 422, "illegal.argument");
        String all = call("GET", D, null).getContentAsString();
        // Dashboards are listed in creation order, with their tiles inline.
        assertTrue(all, all.indexOf("D6 one") < all.indexOf("D6 two") && all.contains("\"title\":\"t1\""));
        assertError(call("GET", D + "/Configuration/Dashboards/d6none", null), 404, "object.not.found");

        // A dry-run delete reports the tiles that reference the specification, keyed by dashboard
        // title. Whitespace is stripped, so D6 one appears as D6one.
        String report = call("DELETE", "/api/internal/projects/d6p/testspecifications/d6s?dryRun=true", null).getContentAsString().replaceAll("\\s", "");
        assertTrue(report, report.contains("\"dashboardTiles\":{\"D6one\":[{\"id\":\"Configuration\\/Dashboards\\/"));

        assertEquals(204, call("PUT", D + "/" + d1, "{\"type\":\"xlt.Dashboard\",\"id\":\"" + d1 + "\",\"title\":\"D6 one b\",\"dashboardTiles\":[" + tile("t2") + "]}").getStatus());
        // A body id that differs from the id in the path is refused.
        assertError(call("PUT", D + "/" + d1, "{\"type\":\"xlt.Dashboard\",\"id\":\"Configuration/Dashboards/x\",\"title\":\"x\"}"), 422, "illegal.argument");
        String updated = call("GET", D + "/" + d1, null).getContentAsString();
        // The update replaces the tile list, so t1 is gone.
        assertTrue(updated, updated.contains("D6 one b") && updated.contains("\"title\":\"t2\"") && !updated.contains("\"title\":\"t1\""));

        MockHttpResponse copy = call("POST", D + "/duplicate/" + d1, "{\"type\":\"xlt.Dashboard\",\"title\":\"D6 copy\"}");
        assertEquals(201, copy.getStatus());
        String copied = call("GET", D + "/" + id(copy), null).getContentAsString();
        // The copy keeps the tiles, with ids under the copy's own id; the slashes are escaped to
        // match the JSON.
        assertTrue(copied, copied.contains("\"title\":\"t2\"") && copied.contains("\"id\":\"" + id(copy).replace("/", "\\/") + "\\/"));

        assertEquals(204, call("DELETE", D + "/" + id(two), null).getStatus());
        assertEquals(404, call("GET", D + "/" + id(two), null).getStatus());
        assertEquals(204, call("DELETE", "/api/internal/projects/d6p/testspecifications/d6s", null).getStatus());
        // Deleting the specification without a dry run also takes the t2 tile off the copy.
        assertFalse(call("GET", D + "/" + id(copy), null).getContentAsString().contains("t2"));
    }

    @Test
    public void tags() throws Exception {
        MockHttpResponse one = call("POST", "/api/internal/tags", "{\"type\":\"xlt.Tag\",\"title\":\"tag6 one\"}");
        assertEquals(201, one.getStatus());
        assertEquals(201, call("POST", "/api/internal/tags", "{\"type\":\"xlt.Tag\",\"title\":\"tag6 two\"}").getStatus());
        assertError(call("POST", "/api/internal/tags", "{\"type\":\"xlt.Tag\",\"title\":\"\"}"), 422, "illegal.argument");
        String all = call("GET", "/api/internal/tags", null).getContentAsString();
        assertTrue(all.contains("tag6 one") && all.contains("tag6 two"));
        // tagId is the last path segment of the tag's id.
        String id = id(one), tagId = id.substring(id.lastIndexOf('/') + 1);
        String body = "{\"type\":\"xlt.Tag\",\"id\":\"" + id + "\",\"tagId\":\"" + tagId + "\",\"title\":\"tag6 one b\"}";
        assertEquals(201, call("PUT", "/api/internal/tags/" + id, body).getStatus());
        assertTrue(call("GET", "/api/internal/tags/" + id, null).getContentAsString().contains("tag6 one b"));
        // Changing only tagId, to other, is refused.
        assertError(call("PUT", "/api/internal/tags/" + id, body.replace(tagId + "\",\"title", "other\",\"title")), 422, "illegal.argument");
        assertError(call("GET", "/api/internal/tags/Configuration/Tags/tag6none", null), 404, "object.not.found");
    }

    @Test
    public void rawData() throws Exception {
        String data = "/api/internal/data", a = "{\"type\":\"xlt.Project\",\"id\":\"Configuration/Projects/r6a\",\"title\":\"R6 A\"}";
        assertEquals(201, call("POST", data, a).getStatus());
        assertEquals(201, call("POST", data, "{\"type\":\"xlt.Project\",\"id\":\"Configuration/Projects/r6b\",\"title\":\"R6 B\"}").getStatus());
        // Posting the same id again conflicts.
        assertEquals(409, call("POST", data, a).getStatus());
        MockHttpResponse refused = call("POST", data, "{\"type\":\"xlt.Project\",\"id\":\"Configuration/Projects/r6&c\",\"title\":\"R6 C\"}");
        assertError(refused, 422, "illegal.argument");
        // The validation message names the refused id; the match depends on the spacing this
        // response uses around the colon.
        assertTrue(refused.getContentAsString().contains("\"validationMessages\" : [{\"ciId\":\"Configuration/Projects/r6&c\""));
        String list = call("GET", data + "?type=xlt.Project&depth=1", null).getContentAsString();
        assertTrue(list, list.contains("R6 A") && list.contains("R6 B") && !list.contains("xlt.Dashboard"));
        // A depth that is not a number is refused.
        assertError(call("GET", data + "?depth=deep", null), 422, "illegal.argument");
        assertEquals(201, call("PUT", data + "/Configuration/Projects/r6a", a.replace("R6 A", "R6 A2")).getStatus());
        // Putting r6a's body on r6b's path conflicts instead of overwriting.
        assertEquals(409, call("PUT", data + "/Configuration/Projects/r6b", a).getStatus());
        // Move is a GET taking the new id as newId; the title R6 A2 is then found under r6m.
        assertEquals(204, call("GET", data + "/move/Configuration/Projects/r6a?newId=Configuration/Projects/r6m", null).getStatus());
        assertTrue(call("GET", data + "/Configuration/Projects/r6m", null).getContentAsString().contains("R6 A2"));
        assertEquals(200, call("DELETE", data + "/Configuration/Projects/r6m", null).getStatus());
        assertError(call("GET", data + "/Configuration/Projects/r6m", null), 404, "object.not.found");

        // a body that is not JSON is refused without its values in the log
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The list appender gathers every event that reaches the root logger until it is detached
        // after the request.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        root.addAppender(log);
        // The missing comma before secret makes the body invalid JSON, which is answered with 500.
        assertEquals(500, call("POST", data, "{\"type\":\"xlt.Project\",\"id\":\"Configuration/Projects/r6p\",\"title\":\"R6 P\" \"secret\":\"r6-s3cret\"}").getStatus());
        root.detachAppender(log);
        for (ILoggingEvent event : log.list) {
            // Both the message and any stack trace text are searched for the secret value.
            String logged = event.getFormattedMessage() + (event.getThrowableProxy() == null ? "" : ThrowableProxyUtil.asString(event.getThrowableProxy()));
            assertFalse(logged, logged.contains("r6-s3cret"));
        }
    }
}
