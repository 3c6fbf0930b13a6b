/*
 * Reads back what ImportJobsTest imports: qualification results for single specifications and for
 * a set of them, the listed qualifiers and test tools, result directories found on the local host,
 * single events with their tags, and runs posted as remote events. The class setup runs the shared
 * import once, so every test here depends on its failing specification and its two runs.
 */
package com.torrotro.xltest.imports;

import com.google.common.io.Files;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.repository.EventRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.elasticsearch.index.query.FilterBuilders;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xltest.Harness.get;
import static com.torrotro.xltest.Harness.zip;
import static com.torrotro.xltest.imports.ImportJobsTest.importZip;
import static com.torrotro.xltest.imports.ImportJobsTest.json;
import static com.torrotro.xltest.imports.ImportJobsTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReadJobsTest {
    @BeforeClass
    public static void imported() throws Exception {
        ImportJobsTest.projectAndSpecification();
    }

    @Test
    public void qualifiesPassingFailingRunsAndSets() throws Exception {
        // failing comes from the shared import; passing is new and has no run until the import
        // further down.
        String p = ImportJobsTest.project, failing = ImportJobsTest.spec, passing = Harness.v1Spec(p, "i7 passing");
        JSONObject failed = new JSONObject(get("/api/v1/qualifications?testSpecification=" + failing));
        assertEquals(false, failed.getBoolean("result"));
        assertEquals("1 of 2 tests failed: i7.A.bad", failed.getString("message"));
        // The query by parameter and the per-specification path must give identical JSON.
        assertEquals(failed.toString(), new JSONObject(get("/api/v1/projects/" + p + "/testspecifications/" + failing + "/qualifications")).toString());
        String ids = "[\"Configuration/Projects/" + p + "/" + failing + "\",\"Configuration/Projects/" + p + "/" + passing + "\"]";
        // Creating the set returns its full id; replaceAll keeps only the text after the last
        // slash, which the qualification query takes.
        String set = json(Harness.call("POST", "/api/internal/projects/" + p + "/testspecifications",
                "{\"type\":\"xlt.TestSpecificationSet\",\"title\":\"i7 set\",\"testSpecifications\":" + ids + "}"), 201).getString("id").replaceAll(".*/", "");
        String setUrl = "/api/v1/qualifications?testSpecification=" + set;
        // The passing specification has no run yet, so the set cannot be qualified.
        assertEquals("Not all children have a result", new JSONObject(get(setUrl)).getString("message"));
        importZip(passing, zip("TEST-P.xml", xml("P", "p1", "p2")), 200);
        assertEquals(true, new JSONObject(get("/api/v1/qualifications?testSpecification=" + passing)).getBoolean("result"));
        // Once both children have a result, the set takes the failing child's result and message,
        // so one failing member fails the whole set.
        JSONObject merged = new JSONObject(get(setUrl));
        assertEquals(false, merged.getBoolean("result"));
        assertEquals("1 of 2 tests failed: i7.A.bad", merged.getString("message"));
    }

    @Test
    public void listsQualifiersTestToolsAndResultPaths() throws Exception {
        assertEquals("[\"xlt.DefaultFunctionalTestsQualifier\"]", get("/api/internal/qualifications?category=functional"));
        assertEquals("[]", get("/api/internal/qualifications?category=performance"));
        assertTrue(get("/api/v1/qualificationtypes").contains("\"applicableCategories\":[\"functional\"]"));
        assertTrue(get("/api/internal/testtools").contains("{\"name\":\"JUnit\",\"pattern\":\"**/*.xml\",\"category\":\"functional\",\"type\":\"xlt.JUnit\"}"));
        assertTrue(get("/api/v1/testtools").contains("\"testToolName\":\"xlt.JUnit\""));
        // One matching file sits at the top and one in sub, so the paths lookup must report both
        // directories, the top one first.
        File dir = Files.createTempDir();
        new File(dir, "sub").mkdir();
        Files.write(xml("S", "s").getBytes(StandardCharsets.UTF_8), new File(dir, "sub/TEST-S.xml"));
        Files.write(xml("T", "t").getBytes(StandardCharsets.UTF_8), new File(dir, "TEST-T.xml"));
        String paths = "/api/internal/testtools/xlt.JUnit/paths?type=overthere.LocalHost&pattern=**/*.xml&path=" + dir;
        assertEquals("{\"paths\":[\"" + dir + "\",\"" + dir + "/sub\"]}", get(paths));
        // Appending /none makes the path query name a directory that does not exist, which answers
        // 404.
        assertEquals(404, Harness.call("GET", paths + "/none", null).getStatus());
    }

    @Test
    public void readsAndTagsEventsAndRuns() throws Exception {
        String first = ImportJobsTest.firstRun, second = ImportJobsTest.secondRun;
        assertEquals("{\"qualification\":true,\"running\":false}", get("/api/internal/test/" + first));
        assertEquals("{\"qualification\":false,\"running\":false}", get("/api/internal/test/" + second));
        // Takes the third event of the failing run, so that run must hold at least three events.
        Event event = Harness.context().getBean(EventRepository.class).query(FilterBuilders.termFilter("@runId", second)).get(2);
        JSONObject read = new JSONObject(get("/api/internal/events/" + event.getId()));
        assertEquals(event.getType(), read.getString("@type"));
        assertEquals(204, Harness.call("POST", "/api/internal/events/" + event.getId() + "/tags", "{\"@tags\":[\"flaky\",\"i7\"]}").getStatus());
        assertEquals("[\"flaky\",\"i7\"]", new JSONObject(get("/api/internal/events/" + event.getId())).getJSONArray("@tags").toString());
        String run = UUID.randomUUID().toString();
        assertEquals(200, Harness.call("POST", "/api/internal/test/i7remote/" + run, "{\"@type\":\"executionStarted\",\"@testedAt\":1}").getStatus());
        assertEquals(200, Harness.call("POST", "/api/internal/test/i7remote/" + run, "{\"@type\":\"executionFinished\"}").getStatus());
        // The finished run shows up asynchronously, so this polls every 100 ms for at most 50
        // tries, about five seconds, before asserting.
        for (int i = 0; i < 50 && get("/api/internal/testspecifications/i7remote/testruns").equals("[]"); i++) {
            Thread.sleep(100);
        }
        assertEquals("[\"" + run + "\"]", get("/api/internal/testspecifications/i7remote/testruns"));
        // The remote run holds only the two posted events and is reported as not qualified and no
        // longer running.
        assertEquals("{\"qualification\":false,\"running\":false}", get("/api/internal/test/" + run));
    }
}
