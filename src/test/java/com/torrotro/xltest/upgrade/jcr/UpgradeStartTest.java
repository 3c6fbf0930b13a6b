/*
 * Runs three start scenarios, each in a child JVM started by fork. The child re-runs this class's
 * main with a job name and a fresh data directory, and passes or fails by exit code. main points
 * the program at the data directory, a free port and the production profile. It then starts on
 * empty data, or seeds 1.2.0 data and checks that an unforced start is refused and a forced one
 * upgrades. Otherwise it seeds a tile the upgrade cannot handle and checks that the start stops.
 * Seeding writes JCR nodes and Elasticsearch documents through a bootstrap context that is closed
 * before any start. checkUpgradedData then reads the results back over the program's REST
 * endpoints.
 */
package com.torrotro.xltest.upgrade.jcr;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.DataLoader;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.XLTest;
import com.torrotro.xltest.configuration.BootstrapConfiguration;
import com.torrotro.xltest.configuration.SpringContextHolder;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jettison.json.JSONObject;
import org.elasticsearch.client.Client;
import org.jboss.resteasy.core.Dispatcher;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.FileSystemUtils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

/**
 * The start's upgrade jobs. Each runs in a JVM of its own on a fresh xlt.data: a start builds its own Spring
 * context, Elasticsearch node (local nodes of one cluster name join in a JVM) and static holders, which must not
 * meet the Harness's.
 */
public class UpgradeStartTest {
    /**
     * On empty data, a start leaves no pending upgrades and stores the latest version.
     */
    @Test
    public void freshStartIsRunningWithNothingPending() throws Exception {
        fork("fresh");
    }

    /**
     * On 1.2.0 data, an unforced start fails, a forced one upgrades every item checked, and a
     * later unforced start succeeds.
     */
    @Test
    public void olderDataIsRefusedThenUpgradedByTheForceFlag() throws Exception {
        fork("old");
    }

    /**
     * A step that cannot handle the seeded data aborts the forced start and leaves the version at
     * 1.3.0#1.
     */
    @Test
    public void failingStepStopsTheStartAtTheLastGoodVersion() throws Exception {
        fork("failing");
    }

    private static void fork(String job) throws Exception {
        // Captures the child's combined output so a failure can show its tail.
        File log = File.createTempFile("upgrade-" + job, ".log");
        log.deleteOnExit();
        File data = Files.createTempDir();
        // Starts the same java binary with this JVM's arguments and class path, so the child has
        // the same classes and settings.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), UpgradeStartTest.class.getName(), job, data.getPath()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 10 minutes. destroyForcibly and waitFor then make sure the child is gone
        // before its data directory is deleted.
        boolean done = process.waitFor(10, TimeUnit.MINUTES);
        process.destroyForcibly().waitFor();
        FileSystemUtils.deleteRecursively(data);
        String out = Files.toString(log, UTF_8);
        // The message is the last 5000 characters of the log; a timeout counts as exit value −1,
        // so it always fails.
        assertEquals(out.substring(Math.max(0, out.length() - 5000)), 0, done ? process.exitValue() : -1);
    }

    /**
     * Child entry point: args[0] is the job, args[1] the data directory. Any Throwable, failed
     * assertions included, prints its trace and exits with 1; otherwise the child exits with 0.
     */
    public static void main(String[] args) {
        try {
            // These properties are set before any start or seed reads them.
            System.setProperty("xlt.data", args[1]);
            System.setProperty("xlt.server.port", String.valueOf(Harness.freePort()));
            System.setProperty("spring.profiles.default", "production");
            if (args[0].equals("fresh")) {
                XLTest xlTest = start(false);
                assertFalse(SpringContextHolder.xlTestViewUpgrader().isUpgradePending());
                // 1.4.0#3 is the highest step in UpgradeOrderTest's list.
                assertEquals("1.4.0#3", version());
                xlTest.stopWebApp();
            } else if (args[0].equals("old")) {
                // The seeding context is closed before the start so the two never run side by
                // side.
                seed(true).close();
                try {
                    // With the stored 1.2.0 behind the upgrades, an unforced start must throw an
                    // IllegalStateException naming pending upgrades.
                    start(false);
                    fail("started with pending upgrades");
                } catch (IllegalStateException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith("There are pending upgrades"));
                }
                XLTest forced = start(true);
                assertEquals("1.4.0#3", version());
                checkUpgradedData();
                forced.stopWebApp();
                // After the forced upgrade, nothing is pending, so a plain start succeeds.
                start(false).stopWebApp();
            } else {
                seed(false).close();
                try {
                    // The forced start runs the steps, and renaming the multi-valued reportType
                    // fails.
                    start(true);
                    fail("a failing step did not stop the start");
                } catch (RuntimeException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains("Could not rename reportType"));
                }
                // A separate bootstrap context reads the stored version after the failed start;
                // 1.3.0#1 means the steps before the failing one were kept.
                AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(BootstrapConfiguration.class);
                assertEquals("1.3.0#1", context.getBean(RepositoryVersionService.class).readVersionOfComponent("xl-testview").getVersion());
                context.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Starts the web application, forcing pending upgrades only when asked, and asserts it runs.
     */
    private static XLTest start(boolean force) throws Exception {
        XLTest xlTest = new XLTest(force);
        xlTest.startWebApp();
        assertTrue(XLTest.isRunning());
        return xlTest;
    }

    private static String version() throws Exception {
        // Reads the version stored for the xl-testview component through the started program's
        // context.
        return SpringContextHolder.getBean(RepositoryVersionService.class).readVersionOfComponent("xl-testview").getVersion();
    }

    /** Data of version 1.2.0, written as it was stored then; without a full set only a tile whose reportType holds several values. */
    private static AnnotationConfigApplicationContext seed(boolean full) {
        // loadBasicData runs first; the seeded nodes below go under /Configuration/Dashboards and
        // /Configuration/Projects.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(BootstrapConfiguration.class);
        new DataLoader(context.getBean(RepositoryService.class), null, null).loadBasicData();
        // JcrTemplate saves the session once the callback returns; the returned node is not used.
        context.getBean(JcrTemplate.class).execute(session -> {
            Node dashboard = node(session.getNode("/Configuration/Dashboards"), "d10", "xltest.Dashboard", "title", "D");
            if (!full) {
                // reportType is stored as a String array, a multi-valued property, and the
                // callback returns before anything else is seeded.
                node(dashboard, "t10", "xltest.DashboardTile", "title", "T").setProperty("reportType", new String[]{"xltest.A", "xltest.B"});
                return dashboard;
            }
            // The drill-down prefix ends in ";", which checkUpgradedData expects to be gone.
            node(dashboard, "t10", "xltest.DashboardTile", "title", "T", "reportType", "xltest.FunctionalTestsReport", "drillDownPrefix", "tests;a;");
            node(dashboard, "t11", "xltest.DashboardTile", "title", "T without report");
            Node project = node(session.getNode("/Configuration/Projects"), "p10", "xltest.Project", "title", "P");
            // Type names use the xltest. prefix and the tool is named xUnit; the upgrade should
            // turn them into xlt. names and xlt.JUnit.
            return node(project, "spec10", "xltest.PassiveTestSpecification", "title", "S", "testToolName", "xUnit",
                    "qualificationType", "xltest.DefaultFunctionalTestsQualifier");
        });
        if (full) {
            // Events are indexed in their stored shape: "type" and "name" fields, a "source" field
            // and a dotted "resp.time" key.
            Client client = context.getBean(Client.class);
            index(client, "importStarted", "source", "ci");
            index(client, "functionalResult", "name", "tests;a;b", "result", "PASSED", "duration", 5);
            index(client, "importFinished");
            index(client, "qualificationComputed", "qualification", true);
            index(client, "performanceResult", "resp.time", 12);
            // Refreshes the index so the documents are searchable before the upgrade reads them.
            client.admin().indices().prepareRefresh("xltest").get();
        }
        // Storing 1.2.0 makes every later xl-testview step pending.
        context.getBean(RepositoryVersionService.class).storeVersionOfComponent(Version.valueOf("xl-testview", "1.2.0"));
        return context;
    }

    /**
     * Properties come as name/value pairs stored as Strings, so an odd count throws. The type goes
     * into "$type" on an nt:unstructured node.
     */
    private static Node node(Node parent, String name, String type, String... properties) throws RepositoryException {
        Node node = parent.addNode(name, "nt:unstructured");
        node.setProperty("$type", type);
        for (int i = 0; i < properties.length; i += 2) {
            node.setProperty(properties[i], properties[i + 1]);
        }
        return node;
    }

    private static void index(Client client, String type, Object... properties) {
        // Each document gets run r10, timestamp 1000 and specification spec10 unless the given
        // pairs override them.
        Map<String, Object> source = new HashMap<>(ImmutableMap.of("type", type, "runId", "r10", "timestamp", 1000L, "testSpecification", "spec10"));
        source.putAll(Event.props(properties));
        // The id is "e10" plus the type, so index(client, "importFinished") writes
        // e10importFinished.
        client.prepareIndex("xltest", type, "e10" + type).setSource(source).get();
    }

    /** Reads the upgraded data back through the live endpoints of the started program's context. */
    private static void checkUpgradedData() throws Exception {
        // Uses the dispatcher of the context the started program built, not a Harness one.
        Dispatcher live = Harness.dispatcher(Harness.started());
        JSONObject spec = get(live, "/api/internal/data/Configuration/Projects/p10/spec10");
        // The prefix xltest. has become xlt., and xUnit has become xlt.JUnit.
        assertEquals("xlt.PassiveTestSpecification xlt.JUnit xlt.DefaultFunctionalTestsQualifier",
                spec.getString("type") + " " + spec.getString("testToolName") + " " + spec.getString("qualificationType"));
        // The qualification is still true through the qualifications endpoint, while its event is
        // gone (checked below).
        assertTrue(get(live, "/api/v1/qualifications?testSpecification=spec10").getBoolean("result"));
        JSONObject tile = get(live, "/api/internal/data/Configuration/Dashboards/d10/t10");
        assertEquals("xlt.FunctionalTestsReport", tile.getString("reportType"));
        // The trailing ";" of "tests;a;" is dropped.
        assertEquals("tests;a", tile.getString("drillDownPrefix"));

        assertEquals("null", Harness.call(live, "GET", "/api/internal/events/e10qualificationComputed", null).getContentAsString());
        JSONObject result = get(live, "/api/internal/events/e10functionalResult");
        // The name "tests;a;b" has become a @hierarchy array, and the old name and type fields are
        // removed.
        assertEquals("[\"tests\",\"a\",\"b\"]", result.getJSONArray("@hierarchy").toString());
        assertEquals("PASSED", result.getString("@result"));
        assertFalse(result.has("name") || result.has("type"));
        // The source field is renamed ciSource.
        assertEquals("ci", get(live, "/api/internal/events/e10importStarted").getString("ciSource"));
        // importFinished carries @size 4 after the upgrade.
        assertEquals(4, get(live, "/api/internal/events/e10importFinished").getInt("@size"));
        // Re-inserted under a new id, which no endpoint lists.
        String id = SpringContextHolder.getEventRepository().query("@type:performanceResult").get(0).getId();
        JSONObject performance = get(live, "/api/internal/events/" + id);
        // "resp.time" is stored as "resp_time", and the dotted key is gone.
        assertEquals(12, performance.getInt("resp_time"));
        assertFalse(performance.has("resp.time"));
    }

    private static JSONObject get(Dispatcher live, String uri) throws Exception {
        // Parses the response body of a GET as one JSON object.
        return new JSONObject(Harness.get(live, uri));
    }
}
