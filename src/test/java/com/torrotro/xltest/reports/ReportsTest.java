/*
 * Drives the functional tests report, the set report, report listings and dashboard tiles over
 * HTTP against one project that the class setup fills once. Specification spec gets two imported
 * runs and spec2 gets none. A set groups both, and the failed event of the second run is tagged
 * r9flaky. Every test reads that shared static state, and the counts asserted below depend on
 * exactly these two runs.
 */
package com.torrotro.xltest.reports;

import com.torrotro.xltest.Harness;
import com.torrotro.xltest.repository.EventRepository;

import java.time.LocalDate;
import java.util.Arrays;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.elasticsearch.index.query.FilterBuilders;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Report jobs on two runs imported through the v1 import endpoint. */
public class ReportsTest {
    static final String FT = "/api/internal/reports/xlt.FunctionalTestsReport/";
    /**
     * Today's date with a seven-day range, so both runs imported during setup fall inside the
     * window.
     */
    static final String TODAY = "?date=" + LocalDate.now() + "&range=7D";
    static String proj, spec, spec2, set, run1, run2;

    static MockHttpResponse call(String method, String uri, String json, int status) throws Exception {
        MockHttpResponse r = Harness.call(method, uri, json);
        // The body goes into the failure message, so an unexpected status shows what the server
        // said.
        assertEquals(r.getContentAsString(), status, r.getStatus());
        return r;
    }

    static JSONObject get(String uri) throws Exception {
        return new JSONObject(Harness.get(uri));
    }

    static String post(String uri, String json) throws Exception {
        // Keeps only the part of the created id after the last slash, which later paths and
        // payloads expect.
        return new JSONObject(call("POST", uri, json, 201).getContentAsString()).getString("id").replaceAll(".*/", "");
    }

    /** Imports a run of suites, each given as its name and case names separated by spaces. */
    static String importRun(String... suites) throws Exception {
        // For "A one two" and "B three" the array becomes TEST-A.xml, suite A with cases one and
        // two, TEST-B.xml, then suite B with case three, as name and content pairs for the zip.
        String[] files = new String[2 * suites.length];
        for (int i = 0; i < suites.length; i++) {
            String[] names = suites[i].split(" ");
            files[2 * i] = "TEST-" + names[0] + ".xml";
            files[2 * i + 1] = Harness.xml("com.acme", names[0], Arrays.copyOfRange(names, 1, names.length));
        }
        MockHttpResponse r = Harness.multipart("/api/v1/projects/" + proj + "/testspecifications/" + spec + "/testruns", "application/zip", Harness.zip(files));
        // Each call imports one run, so only the first listed id is taken.
        return new JSONObject(Harness.body(r, 200)).getJSONArray("testRunId").getString(0);
    }

    @BeforeClass
    public static void importRuns() throws Exception {
        proj = post("/api/v1/projects", "{\"title\":\"r9 project\"}");
        spec = Harness.v1Spec(proj, "r9 spec");
        spec2 = Harness.v1Spec(proj, "r9 spec2");
        run1 = importRun("A one two", "B three");
        // The second run repeats case one and adds bad, which the reports below count as its only
        // failure.
        run2 = importRun("A one bad");
        // pid opens a quoted full id up to the project, so appending a name and a closing quote
        // yields one JSON string per member.
        String pid = "\"Configuration/Projects/" + proj + "/";
        set = post("/api/internal/projects/" + proj + "/testspecifications", "{\"type\":\"xlt.TestSpecificationSet\",\"title\":\"r9 set\","
                + "\"testSpecifications\":[" + pid + spec + "\"," + pid + spec2 + "\"]}");
        // get(0) needs at least one FAILED event in the second run.
        String failed = Harness.context().getBean(EventRepository.class).query(FilterBuilders.andFilter(
                FilterBuilders.termFilter("@runId", run2), FilterBuilders.termFilter("@result", "FAILED"))).get(0).getId();
        call("POST", "/api/internal/events/" + failed + "/tags", "{\"@tags\":[\"r9flaky\"]}", 204);
    }

    @Test
    public void listsApplicableReports() throws Exception {
        String forSpec = call("GET", "/api/internal/projects/" + proj + "/testspecifications/" + spec + "/reports", null, 200).getContentAsString();
        assertTrue(forSpec, forSpec.contains("\"xlt.FunctionalTestsReport\"") && forSpec.contains("functional-tests.svg")
                && !forSpec.contains("SetReport"));
        String forSet = call("GET", "/api/internal/testspecifications/" + set + "/reports", null, 200).getContentAsString();
        assertTrue(forSet, forSet.contains("xlt.TestSpecificationSetReport") && !forSet.contains("FunctionalTestsReport"));
    }

    @Test
    public void reportsOnSpecificationDrillsDownAndFilters() throws Exception {
        JSONObject top = get(FT + "testspecification/" + spec + TODAY);
        assertEquals("table", top.getString("type"));
        JSONObject report = top.getJSONObject("report");
        // The top report is for the latest run, run2, whose com.acme row holds one pass and one
        // fail.
        assertEquals(run2, report.getString("testRunId"));
        assertEquals("[1,1,\"com.acme\"]", counts(report.getJSONArray("rows").getJSONObject(0)) + "");
        JSONArray runs = report.getJSONArray("runs");
        // Runs are listed oldest first, run1 with three passes, then run2 with one of each; these
        // rows carry no prefix, so the third entry is null.
        assertEquals("[3,0,null] [1,1,null]", counts(runs.getJSONObject(0)) + " " + counts(runs.getJSONObject(1)));

        JSONArray rows = get(FT + "testspecification/" + spec + TODAY + "&prefix=com.acme;A").getJSONObject("report").getJSONArray("rows");
        // Drilling into com.acme;A lists run2's cases one (passed) and bad (failed), each with its
        // full prefix.
        assertEquals("[1,0,\"com.acme;A;one\"] [0,1,\"com.acme;A;bad\"]", counts(rows.getJSONObject(0)) + " " + counts(rows.getJSONObject(1)));

        // With the tag filter only the tagged failed event counts.
        JSONObject tagged = get(FT + "testspecification/" + spec + TODAY + "&tags=r9flaky").getJSONObject("report");
        assertEquals(0, tagged.getInt("passed"));
        assertEquals(1, tagged.getInt("failed"));

        // A one-week window at an early date holds no runs, which answers 204.
        assertEquals(204, call("GET", FT + "testspecification/" + spec + "?date=2001-01-01&range=P1W", null, 204).getStatus());
        assertEquals(404, Harness.call("GET", "/api/internal/reports/xlt.NoSuchReport/testspecification/" + spec, null).getStatus());
    }

    static JSONArray counts(JSONObject row) throws Exception {
        return new JSONArray().put(row.getInt("passed")).put(row.getInt("failed")).put(row.opt("prefix"));
    }

    @Test
    public void reportsOnTestRun() throws Exception {
        JSONObject report = get(FT + "testrun/" + run1).getJSONObject("report");
        // Scoped to one run, the totals are run1's three passes with an empty prefix.
        assertEquals("[3,0,\"\"]", counts(report) + "");
        assertEquals("com.acme", report.getJSONArray("rows").getJSONObject(0).getString("name"));
    }

    @Test
    public void reportsOnSet() throws Exception {
        JSONObject set = get("/api/internal/reports/xlt.TestSpecificationSetReport/testspecification/" + this.set + TODAY + "&tags=r9flaky");
        assertEquals("qualification", set.getString("type"));
        JSONObject report = set.getJSONObject("report");
        // spec failed through run2 and spec2 has no run, so the set counts one failed and one
        // unqualified, and the tag filter leaves that row with 0 passed and 1 failed.
        assertEquals("0 1 1", report.getInt("passed") + " " + report.getInt("failed") + " " + report.getInt("unqualified"));
        JSONObject first = report.getJSONArray("rows").getJSONObject(0);
        assertEquals("FAILED " + run2 + " 0 1", first.getString("result") + " " + first.getString("testRunId") + " " + first.getInt("passed") + " " + first.getInt("failed"));
    }

    @Test
    public void dashboardTilesShowReportIconAndLabel() throws Exception {
        call("POST", "/api/internal/dashboards", "{\"type\":\"xlt.Dashboard\",\"title\":\"r9 board\",\"dashboardTiles\":[{\"id\":\"\",\"type\":\"xlt.DashboardTile\",\"title\":\"r9 tile\","
                + "\"reportType\":\"xlt.FunctionalTestsReport\",\"drillDownPrefix\":\"com.acme\",\"testSpecification\":\"Configuration/Projects/" + proj + "/" + spec + "\"}]}", 201);
        String boards = call("GET", "/api/internal/dashboards", null, 200).getContentAsString();
        // (?s) lets the dot match line breaks, so the tile title is found anywhere in the listed
        // JSON; the icon and label come from the tile's report type.
        assertTrue(boards, boards.matches("(?s).*r9 tile.*") && boards.contains("functional-tests.svg") && boards.contains("Functional test results"));
    }
}
