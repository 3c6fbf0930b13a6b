/*
 * Imports JUnit XML results, zipped or read from a folder, into specifications and checks the runs
 * and the events stored in Elasticsearch. Setup creates one v1 project and specification and
 * imports two runs into them. Its results are kept in static fields that the tests read. The first
 * test checks that refused uploads add no runs. The second test renames CI metadata keys on a
 * separate specification. The third test starts an import task for an active specification and
 * polls its qualification until a result appears.
 */
package com.torrotro.xltest.imports;

import com.google.common.io.Files;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.repository.EventRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.elasticsearch.index.query.FilterBuilders;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xltest.Harness.v1Spec;
import static com.torrotro.xltest.Harness.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImportJobsTest {
    /**
     * Filled once by projectAndSpecification and then only read by the tests.
     */
    static String project, spec, firstRun, secondRun;

    /**
     * Builds one result file with the fixed "i7" prefix, a suite name and its test case names.
     */
    static String xml(String suite, String... cases) {
        return Harness.xml("i7", suite, cases);
    }

    /**
     * Harness.body takes the expected status; the returned text is parsed as a JSON object.
     */
    static JSONObject json(MockHttpResponse response, int status) throws Exception {
        return new JSONObject(Harness.body(response, status));
    }

    static String runs(String specId) throws Exception {
        return Harness.call("GET", "/api/internal/testspecifications/" + specId + "/testruns", null).getContentAsString();
    }

    /**
     * With status 200 it returns the first run id from the response. Any other value returns the
     * actual status as text without checking it.
     */
    static String importZip(String specId, byte[] zip, int status) throws Exception {
        MockHttpResponse r = Harness.multipart("/api/v1/projects/" + project + "/testspecifications/" + specId + "/testruns", "application/zip", zip);
        return status == 200 ? json(r, 200).getJSONArray("testRunId").getString(0) : String.valueOf(r.getStatus());
    }

    @BeforeClass
    public static synchronized void projectAndSpecification() throws Exception {
        // The null check plus synchronized keep setup from running twice if it is invoked again.
        if (project != null) {
            return;
        }
        project = json(Harness.call("POST", "/api/v1/projects", "{\"title\":\"i7 project\"}"), 201).getString("id");
        spec = v1Spec(project, "i7 spec");
        String url = "/api/v1/projects/" + project + "/testspecifications/" + spec + "/testruns";
        // The first run's zip holds two files, one in subfolder "a", plus JSON metadata that sets
        // branch to "main".
        firstRun = json(Harness.multipart(url, "application/zip", zip("a/TEST-A.xml", xml("A", "one", "two"), "TEST-B.xml", xml("B", "three")),
                "application/json", "{\"branch\":\"main\"}"), 200).getJSONArray("testRunId").getString(0);
        secondRun = importZip(spec, zip("TEST-A.xml", xml("A", "one", "bad")), 200);
    }

    @Test
    public void importsZipsWithMetadataAndRefusesMistakes() throws Exception {
        String url = "/api/v1/projects/" + project + "/testspecifications/" + spec + "/testruns";
        // A zip with no result file gets 400, and a body that is not a zip gets 422.
        assertEquals(400, Harness.multipart(url, "application/zip", zip("readme.txt", "no results")).getStatus());
        assertEquals(422, Harness.multipart(url, "text/plain", "not a zip").getStatus());
        // A metadata key "@runId" is refused with 422.
        assertEquals(422, Harness.multipart(url, "application/zip", zip("TEST-C.xml", xml("C", "c")), "application/json", "{\"@runId\":\"x\"}").getStatus());
        // Runs are listed newest first, and none of the refused uploads added a run.
        assertEquals("[\"" + secondRun + "\",\"" + firstRun + "\"]", runs(spec));
        List<Event> events = Harness.context().getBean(EventRepository.class).query(FilterBuilders.termFilter("@runId", firstRun));
        assertEquals(5, events.size());
        // Every event of the first run carries the branch given in its metadata.
        assertTrue(events.stream().allMatch(e -> "main".equals(e.get("branch"))));
        assertEquals(200, Harness.call("GET", "/api/internal/health/es", null).getStatus());
    }

    @Test
    public void importsFromCiServerWithRenamedKeys() throws Exception {
        String ci = "{\"source\":\"jenkins\",\"buildResult\":\"SUCCESS\",\"serverUrl\":\"http://ci\",\"buildNumber\":\"7\",\"jobUrl\":\"http://ci/j\","
                + "\"jobName\":\"j\",\"buildUrl\":\"http://ci/j/7\",\"executedOn\":\"n1\",\"buildDuration\":12,\"buildParameters\":{\"branch\":\"b\"}}";
        String ciSpec = v1Spec(project, "i7 ci spec");
        String run = json(Harness.multipart("/api/internal/import/" + ciSpec, "application/zip", zip("TEST-D.xml", xml("D", "d1", "d2")),
                "application/json", ci), 200).getJSONArray("testRunId").getString(0);
        assertEquals(422, Harness.multipart("/api/internal/import/" + ciSpec, "application/zip", zip("TEST-E.xml", xml("E", "e")),
                "application/json", ci.replace("SUCCESS", "MAYBE")).getStatus());
        Event event = Harness.context().getBean(EventRepository.class).query(FilterBuilders.termFilter("@runId", run)).get(0);
        // CI keys get a "ci" prefix, for example source becomes ciSource. Build parameters are
        // flattened, so branch becomes buildParameterBranch.
        assertEquals("jenkins", event.get("ciSource"));
        assertEquals("SUCCESS", event.get("ciBuildResult"));
        assertEquals("http://ci/j/7", event.get("ciBuildUrl"));
        assertEquals(12, event.get("ciBuildDuration"));
        assertEquals("b", event.get("buildParameterBranch"));
        assertEquals("[\"" + run + "\"]", runs(ciSpec));
    }

    @Test
    public void importsWhatAnActiveSpecificationsFolderHoldsOnce() throws Exception {
        File dir = Files.createTempDir();
        // Twenty result files are written, each with two test cases.
        for (int i = 0; i < 20; i++) {
            Files.write(xml("F" + i, "f1", "f2").getBytes(StandardCharsets.UTF_8), new File(dir, "TEST-F" + i + ".xml"));
        }
        // The spec reads results from dir through the search pattern on a local host; only the
        // last id segment is kept.
        String active = json(Harness.call("POST", "/api/internal/projects/" + project + "/testspecifications", "{\"type\":\"xlt.ActiveTestSpecification\","
                + "\"title\":\"i7 active\",\"testToolName\":\"xlt.JUnit\",\"qualificationType\":\"xlt.DefaultFunctionalTestsQualifier\",\"workingDirectory\":\""
                + dir + "\",\"searchPattern\":\"**/*.xml\",\"host\":{\"id\":\"Infrastructure/i7local\",\"type\":\"overthere.LocalHost\"}}"), 201)
                .getString("id").replaceAll(".*/", "");
        assertTrue(json(Harness.call("GET", "/api/internal/import/" + active, null), 200).has("taskId"));
        // A second import request while the first task is still running gets 409.
        assertEquals(409, Harness.call("GET", "/api/internal/import/" + active, null).getStatus());
        JSONObject qualification = new JSONObject();
        // Polls every 100 ms, up to 100 times (about 10 seconds), until the qualification has a
        // "time".
        for (int i = 0; i < 100 && !qualification.has("time"); i++) {
            Thread.sleep(100);
            qualification = json(Harness.call("GET", "/api/v1/qualifications?testSpecification=" + active, null), 200);
        }
        assertEquals(true, qualification.getBoolean("result"));
        // All twenty files end up in a single run.
        assertEquals(1, new JSONArray(runs(active)).length());
    }
}
