package com.torrotro.xltest.demodata;

import com.google.common.io.Files;
import com.typesafe.config.ConfigFactory;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.XLTest;
import com.torrotro.xltest.configuration.SpringContextHolder;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.service.ProjectService;
import com.torrotro.xltest.service.ReportService;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 11: XLTest started in this JVM loads the demo data on its first start only, and only with xlt.load-demo-data on. */
public class DemoDataStartTest {
    private XLTest server;

    @Test
    public void firstStartWithTheSettingOnLoadsDemoDataOnce() throws Exception {
        // The harness's Elasticsearch node would join the server's local cluster: close it first.
        Harness.reset();
        String data = System.getProperty("xlt.data"), demo = System.getProperty("xlt.load-demo-data");
        File folder = Files.createTempDir(), other = Files.createTempDir();
        try {
            start(folder, true);
            List<Project> projects = demoProjects();
            assertEquals(1, projects.size());
            List<BaseTestSpecification> specs = SpringContextHolder.getBean(ProjectRepository.class).getTestSpecifications(projects.get(0).getName());
            assertEquals(1, specs.size());
            String spec = specs.get(0).getName();

            DashboardTile tile = demoDashboards().get(0).getDashboardTiles().get(0);
            assertEquals("xlt.FunctionalTestsReport", tile.getReportType());
            assertEquals("Functional test results", tile.getReportName());
            assertEquals(spec, tile.getTestSpecification().getName());

            TestRunsRepository runs = SpringContextHolder.getBean(TestRunsRepository.class);
            assertEquals(5, runs.getPreviousRuns(spec, 10).size());
            long now = System.currentTimeMillis(), week = 7L * 24 * 60 * 60 * 1000;
            TestRun latest = runs.getLatestTestRun(spec, now - week, now + 1000);
            ReportService reports = SpringContextHolder.getBean(ReportService.class);
            Map<?, ?> report = (Map<?, ?>) reports.generateReport(latest, reports.createReport(tile.getReportType()), new HashMap<>(),
                    new Date(now - week), new Date(now + 1000)).get("report");
            assertEquals(latest.getId(), report.get("testRunId"));
            assertEquals("4 passed, 2 failed, 5 runs", report.get("passed") + " passed, " + report.get("failed") + " failed, "
                    + ((List<?>) report.get("runs")).size() + " runs");

            server.stopWebApp();
            start(folder, true);
            assertEquals(1, demoProjects().size());
            assertEquals(1, demoDashboards().size());

            server.stopWebApp();
            start(other, false);
            assertTrue(demoProjects().isEmpty() && demoDashboards().isEmpty());
        } finally {
            server.stopWebApp();
            FileSystemUtils.deleteRecursively(folder);
            FileSystemUtils.deleteRecursively(other);
            restore("xlt.data", data);
            restore("xlt.load-demo-data", demo);
            ConfigFactory.invalidateCaches();
        }
    }

    private void start(File data, boolean loadDemoData) throws Exception {
        System.setProperty("xlt.data", data.getPath());
        System.setProperty("xlt.load-demo-data", String.valueOf(loadDemoData));
        ConfigFactory.invalidateCaches();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new XLTest(false);
        server.startWebApp("127.0.0.1", port, "production");
    }

    private static List<Project> demoProjects() {
        return SpringContextHolder.getBean(ProjectService.class).getProjects("Demo project");
    }

    private static List<Dashboard> demoDashboards() {
        List<Dashboard> dashboards = SpringContextHolder.getBean(DashboardRepository.class).getAllEnhancedWithReportProperties();
        dashboards.removeIf(dashboard -> !"Demo dashboard".equals(dashboard.getTitle()));
        return dashboards;
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
