/*
 * Runs executable test specifications end to end on the local host through the internal REST API,
 * by way of Harness.call. The helpers create a local host, a project and specifications from JSON
 * and pull names and the task id out of responses with regular expressions. They also poll the
 * status endpoint every 250 ms. The tests check the status while a run is going and after it ends,
 * then read the stored runs back from TestRunsRepository. They cover a single gated run with its
 * refusals and a forced rerun, a set of two specifications with its childFinished events, and the
 * cancelling of a long command.
 */
package com.torrotro.xltest.api;

import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.service.TestExecutionStateHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.elasticsearch.index.query.FilterBuilders;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;

import static com.torrotro.xltest.Harness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Executing executable specifications (single, set, cancelled) on the local host, with
 * their status and status streams.
 */
public class ExecuteJobsTest {
    /**
     * Shell command that writes a one-case JUnit report whose case name takes the {{n}} parameter,
     * so n=1 yields adds1. The file name carries the time in seconds and nanoseconds, so reports
     * from several runs in one working directory do not overwrite each other.
     */
    static final String JUNIT = "printf '<testsuite><testcase classname=\\\"i8.Calc\\\" name=\\\"adds{{n}}\\\" time=\\\"0.1\\\"/></testsuite>' > TEST-$(date +%s%N).xml";

    public static String project(String title) throws Exception {
        // Every call posts the same local host and does not look at the response.
        call("POST", "/api/internal/data", "{\"id\":\"Infrastructure/i8-local\",\"type\":\"overthere.LocalHost\"}");
        String json = call("POST", "/api/internal/projects", "{\"type\":\"xlt.Project\",\"title\":\"" + title + "\"}").getContentAsString();
        // Keeps what follows the last escaped Projects\/ up to the next quote, so
        // "...Projects\/abc",... gives abc.
        return json.replaceAll(".*Projects\\\\/([^\"]*)\".*", "$1");
    }

    /** Creates a specification in the project and returns its name; fields are JSON members without braces. */
    static String spec(String project, String fields) throws Exception {
        String json = call("POST", "/api/internal/projects/" + project + "/testspecifications", "{" + fields + "}").getContentAsString();
        // The greedy [^"]* backtracks to the last escaped slash in the id, so
        // "id":"Configuration\/Projects\/p\/s1" gives s1.
        return json.replaceAll(".*\"id\":\"[^\"]*\\\\/([^\"]*)\".*", "$1");
    }

    public static String executable(String project, String title, String commandLine) throws Exception {
        return spec(project, "\"type\":\"xlt.ExecutableTestSpecification\",\"title\":\"" + title + "\",\"testToolName\":\"xlt.JUnit\",\"host\":\"Infrastructure/i8-local\","
                + "\"workingDirectory\":\"" + Files.createTempDirectory("i8") + "\",\"searchPattern\":\"**/*.xml\","
                + "\"qualificationType\":\"xlt.DefaultFunctionalTestsQualifier\",\"commandLine\":\"" + commandLine + "\"");
    }

    static String status(String name) throws Exception {
        return call("GET", "/api/internal/execute/status/" + name, null).getContentAsString();
    }

    static String awaitEnd(String name) throws Exception {
        // Waits at most 240 × 250 ms, about a minute, while the status is empty or running. It
        // returns the last status even after a timeout, so the caller's assertion shows it.
        for (int i = 0; i < 240 && (status(name).isEmpty() || status(name).contains("\"running\"")); i++) {
            Thread.sleep(250);
        }
        return status(name);
    }

    static String execute(String name, String json) throws Exception {
        MockHttpResponse response = call("POST", "/api/internal/execute/" + name, json);
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        // The pattern expects a space after the colon, matching how this response is formatted; on
        // a non-200 status the whole body becomes the assertion message.
        return response.getContentAsString().replaceAll(".*\"taskId\": \"([^\"]*)\".*", "$1");
    }

    /** Counts the runs of the specification that were qualified as passed; every run carries its name. */
    static int qualifiedRuns(String name) throws Exception {
        int qualified = 0;
        // Only the latest ten runs are read, which covers the one or two runs these tests make.
        for (TestRun run : Harness.context().getBean(TestRunsRepository.class).getPreviousRuns(name, 10)) {
            assertEquals(name, run.getTestSpecificationName());
            qualified += run.getQualificationResult() ? 1 : 0;
        }
        return qualified;
    }

    @Test
    public void executesASpecificationWithStatusAndMistakes() throws Exception {
        String project = project("i8 single");
        // the command waits until the test makes the gate file, so the run is seen while it runs
        File gate = new File(Files.createTempDirectory("i8").toFile(), "go");
        String name = executable(project, "i8 one", "while [ ! -e {{gate}} ]; do sleep 0.1; done; " + JUNIT);
        String parameters = "{\"parameters\":{\"n\":\"1\",\"gate\":\"" + gate + "\"}}";
        // An empty body is refused with 422 for this command, which has placeholders, whereas the
        // cancel test starts a command without placeholders with {}.
        assertEquals(422, call("POST", "/api/internal/execute/" + name, "{}").getStatus());
        execute(name, parameters);
        // The first run is still waiting for the gate, so a second start without force conflicts.
        assertEquals(409, call("POST", "/api/internal/execute/" + name, parameters).getStatus());
        for (int i = 0; i < 240 && !status(name).contains("\"running\""); i++) {
            Thread.sleep(250);
        }
        assertTrue(status(name), status(name).contains("\"status\":\"running\""));
        assertTrue(Harness.events("/api/internal/testspecifications/" + name + "/status").contains("\"name\":\"" + name + "\",\"status\":\"running\""));
        assertTrue(Harness.events("/api/internal/projects/" + project + "/status").contains("\"name\":\"" + name + "\",\"status\":\"running\""));
        // Creating the gate file ends the wait loop and lets the report be written.
        assertTrue(gate.createNewFile());
        assertTrue(awaitEnd(name).contains("\"status\":\"finished\""));
        assertEquals(1, qualifiedRuns(name));

        // force=true allows the rerun. Only n's value is the quoted string "1", so the replace
        // changes just n and the case becomes adds2.
        execute(name + "?force=true", parameters.replace("\"1\"", "\"2\""));
        assertTrue(awaitEnd(name).contains("\"status\":\"finished\""));
        assertEquals(2, qualifiedRuns(name));
        gate.delete();
        gate.getParentFile().delete();
    }

    @Test
    public void executesASetOfTwoSpecifications() throws Exception {
        String project = project("i8 set");
        String one = executable(project, "i8 set one", JUNIT);
        // The sleep makes this child finish later than the first one.
        String two = executable(project, "i8 set two", "sleep 1; " + JUNIT);
        String set = spec(project, "\"type\":\"xlt.TestSpecificationSet\",\"title\":\"i8 set\",\"testSpecifications\":[\"Configuration/Projects/"
                + project + "/" + one + "\",\"Configuration/Projects/" + project + "/" + two + "\"]");
        assertEquals(422, call("POST", "/api/internal/execute/" + set, "{}").getStatus());
        // The task id returned for the set is matched below against the @runId of its events.
        String run = execute(set, "{\"parameters\":{\"n\":\"3\"}}");
        assertTrue(awaitEnd(set).contains("\"status\":\"finished\""));
        // Also waits for the slower child itself before its stored runs are counted.
        assertTrue(awaitEnd(two).contains("\"status\":\"finished\""));
        assertEquals(1, qualifiedRuns(one));
        assertEquals(1, qualifiedRuns(two));
        // each child's finished event is the set run's, sent once the child's run has finished
        TestRunsRepository runs = Harness.context().getBean(TestRunsRepository.class);
        // Refreshed first so the event query below sees the latest documents.
        runs.refreshIndex();
        List<Event> finished = Harness.context().getBean(EventRepository.class).query(FilterBuilders.andFilter(
                FilterBuilders.termFilter("@runId", run), FilterBuilders.typeFilter("childFinished")));
        assertEquals(2, finished.size());
        for (Event event : finished) {
            // A child's finished time must not be later than the timestamp of its childFinished
            // event.
            assertTrue(!runs.getTestRun((String) event.get("childRunId")).getFinishedTime().after(event.getTimestampAsDate()));
        }
    }

    @Test
    public void cancelsALongCommand() throws Exception {
        String name = executable(project("i8 cancel"), "i8 long", "echo i8 started; sleep 60");
        String run = execute(name, "{}");
        TestRunsRepository runs = Harness.context().getBean(TestRunsRepository.class);
        // Polls up to a minute until the first run is stored; its id must equal the task id that
        // execute returned.
        for (int i = 0; i < 240 && runs.getPreviousRuns(name, 1).isEmpty(); i++) {
            Thread.sleep(250);
        }
        assertEquals(run, runs.getPreviousRuns(name, 1).get(0).getId());
        assertEquals(204, call("DELETE", "/api/internal/execute/" + name, null).getStatus());
        // The failed status with its message is already reported right after the 204, before the
        // run is stored as finished.
        assertTrue(status(name), status(name).contains("\"status\":\"failed\",\"message\":\"Execution cancelled\""));
        TestExecutionStateHolder holder = Harness.context().getBean(TestExecutionStateHolder.class);
        // Then waits up to 40 × 250 ms, ten seconds, for the run to be marked finished and to
        // leave the running cache.
        for (int i = 0; i < 40 && (!runs.getTestRun(run).isFinished() || holder.getFromRunningCache(name) != null); i++) {
            Thread.sleep(250);
        }
        assertTrue(runs.getTestRun(run).isFinished());
        assertEquals(null, holder.getFromRunningCache(name));
    }
}
