/*
 * Starts a full XLTest server in this JVM on a temporary data folder and queries it through its
 * live dispatcher. It first checks the demo project, specification, dashboard tile, five runs and
 * report. It then restarts on the same folder to check that no second copy is loaded. It then
 * starts on a fresh folder with the setting off to check that no demo data appears. The finally
 * block stops the server, deletes both folders, restores the two system properties and clears the
 * Typesafe config caches, so later tests see the earlier settings.
 */
package com.torrotro.xltest.demodata;

import com.google.common.io.Files;
import com.typesafe.config.ConfigFactory;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.XLTest;

import java.io.File;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.core.Dispatcher;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** XLTest started in this JVM loads the demo data on its first start only, and only with xlt.load-demo-data on. */
public class DemoDataStartTest {
    /**
     * Both fields are replaced by every call to start, so they always refer to the latest server.
     */
    private XLTest server;
    private Dispatcher live;

    @Test
    public void firstStartWithTheSettingOnLoadsDemoDataOnce() throws Exception {
        // The harness's Elasticsearch node would join the server's local cluster: close it first.
        Harness.reset();
        // Saved so that restore can put them back; a null means the property was not set before.
        String data = System.getProperty("xlt.data"), demo = System.getProperty("xlt.load-demo-data");
        // folder serves both starts with the setting on; other serves the start with the setting
        // off.
        File folder = Files.createTempDir(), other = Files.createTempDir();
        try {
            start(folder, true);
            JSONArray projects = titled("/api/internal/projects", "Demo project");
            assertEquals(1, projects.length());
            String project = projects.getJSONObject(0).getString("id");
            // The route takes only the project's last id segment, cut after the final slash.
            JSONArray specs = new JSONArray(Harness.get(live, "/api/internal/projects/" + project.substring(project.lastIndexOf('/') + 1) + "/testspecifications"));
            assertEquals(1, specs.length());
            String spec = specs.getJSONObject(0).getString("name");

            JSONObject tile = titled("/api/internal/dashboards", "Demo dashboard").getJSONObject(0).getJSONArray("dashboardTiles").getJSONObject(0);
            assertEquals("xlt.FunctionalTestsReport", tile.getString("reportType"));
            assertEquals("Functional test results", tile.getString("reportName"));
            assertEquals(project + "/" + spec, tile.getString("testSpecification"));

            JSONArray runs = new JSONArray(Harness.get(live, "/api/internal/testspecifications/" + spec + "/testruns"));
            // The demo data loads exactly five runs for its one specification.
            assertEquals(5, runs.length());
            JSONObject report = new JSONObject(Harness.get(live, "/api/internal/reports/xlt.FunctionalTestsReport/testspecification/" + spec + "?date=now&range=7D"))
                    .getJSONObject("report");
            // The report's testRunId is the first run in the testruns list.
            assertEquals(runs.getString(0), report.getString("testRunId"));
            // The counts are joined into one string, so a failure shows all three at once.
            assertEquals("4 passed, 2 failed, 5 runs", report.get("passed") + " passed, " + report.get("failed") + " failed, "
                    + report.getJSONArray("runs").length() + " runs");

            server.stopWebApp();
            // A restart on the same folder with the setting still on must not add a second demo
            // project or dashboard.
            start(folder, true);
            assertEquals(1, titled("/api/internal/projects", "Demo project").length());
            assertEquals(1, titled("/api/internal/dashboards", "Demo dashboard").length());

            server.stopWebApp();
            // A fresh folder with the setting off must show neither demo item.
            start(other, false);
            assertTrue(titled("/api/internal/projects", "Demo project").length() + titled("/api/internal/dashboards", "Demo dashboard").length() == 0);
        } finally {
            // Stops the server even when an assertion above failed, before the folders are
            // removed.
            server.stopWebApp();
            FileSystemUtils.deleteRecursively(folder);
            FileSystemUtils.deleteRecursively(other);
            restore("xlt.data", data);
            restore("xlt.load-demo-data", demo);
            // Clears cached config so that later loads read the restored properties again.
            ConfigFactory.invalidateCaches();
        }
    }

    private void start(File data, boolean loadDemoData) throws Exception {
        // Set before Harness.start so that the new server reads it at startup.
        System.setProperty("xlt.load-demo-data", String.valueOf(loadDemoData));
        server = Harness.start(data, Harness.freePort());
        live = Harness.dispatcher(Harness.started());
    }

    /** GETs a list route of the started program through its live endpoints; keeps the items with the title. */
    private JSONArray titled(String uri, String title) throws Exception {
        // optString gives "" for an item with no title, so untitled items match only an empty
        // title.
        JSONArray all = new JSONArray(Harness.get(live, uri)), titled = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (title.equals(all.getJSONObject(i).optString("title"))) {
                titled.put(all.get(i));
            }
        }
        return titled;
    }

    private static void restore(String key, String value) {
        if (value == null) {
            // A null can't be passed to System.setProperty, so a property that was unset is
            // cleared instead.
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
