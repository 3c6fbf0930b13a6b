/*
 * Runs the xlt/JUnit.py parser script on two JUnit XML reports and checks the events of the single
 * run it builds. The test writes the reports into a temporary folder and finds them with a glob.
 * TestResultParserDriver then hands the file list to the script through run(). That helper sets up
 * a script context, evaluates the script, and returns what the script left in the result holder.
 * NoHistory gives the script a historian with no record of earlier runs.
 */
package com.torrotro.xltest.repository;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParserDriver;
import com.torrotro.xlt.plugin.api.resultparser.TestRunHistorian;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.EventValidator;
import com.torrotro.xltest.domain.ScriptedConfigurationItem.ResultHolder;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;

/**
 * The xlt.JUnit parser script, run as the server runs it.
 */
public class JUnitToolScriptsTest {

    /**
     * Gives each test method a fresh directory for the report files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Historian with no record: the latest test run time is 0 and no key counts as known.
     */
    public static class NoHistory implements TestRunHistorian {
        public long timeOfLatestTestRun() {
            return 0;
        }

        public boolean isKnownKey(String key) {
            return false;
        }
    }

    /**
     * Evaluates a script file with result_holder, logger and the given attributes in engine scope,
     * then returns what the script stored in the holder (unchecked cast to T). The given
     * attributes are set last, so one named result_holder or logger would replace the built-in
     * one. Any exception from the executor comes out wrapped in an IllegalStateException.
     */
    private static <T> T run(String script, Map<String, Object> attributes) {
        ScriptContext context = new SimpleScriptContext();
        ResultHolder<T> resultHolder = new ResultHolder<>();
        context.setAttribute("result_holder", resultHolder, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("logger", LoggerFactory.getLogger(script), ScriptContext.ENGINE_SCOPE);
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            context.setAttribute(attribute.getKey(), attribute.getValue(), ScriptContext.ENGINE_SCOPE);
        }
        try {
            ScriptExecutorHolder.getScriptExecutor().evalScriptFile(script, context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return resultHolder.getResult();
    }

    @Test
    public void parsesTwoReportsIntoOneRun() throws Exception {
        // First report has a testsuite root with two cases; divides carries a failure whose
        // message becomes @firstError.
        Files.write("<testsuite name=\"p.CalcTest\"><testcase classname=\"p.CalcTest\" name=\"adds\" time=\"0.25\"/>"
                + "<testcase classname=\"p.CalcTest\" name=\"divides\" time=\"0.5\"><failure message=\"expected 2\">trace</failure></testcase>"
                + "</testsuite>", new File(folder.getRoot(), "TEST-a.xml"), StandardCharsets.UTF_8);
        // Second report wraps its suite in a testsuites root, so both root shapes go through the
        // same script.
        Files.write("<testsuites><testsuite name=\"Other\"><testcase classname=\"Other\" name=\"works\" time=\"1\"/></testsuite></testsuites>",
                new File(folder.getRoot(), "TEST-b.xml"), StandardCharsets.UTF_8);

        // Every .xml file below the folder is passed to the script in one call, together with a
        // historian that knows no runs.
        List<List<Event>> runs = new TestResultParserDriver(files -> run("xlt/JUnit.py",
                ImmutableMap.of("files", files, "test_run_historian", new NoHistory())))
                .run(Globbit.find(LocalFile.valueOf(folder.getRoot()), new FileMatcher("**/*.xml"), Globbit.GlobMode.FILES_ONLY), "spec");

        assertEquals(1, runs.size());
        List<Event> run = runs.get(0);
        EventValidator.validateRun(run);
        // Five events come from three test cases across both reports, and the third event is the
        // failing case.
        assertEquals(5, run.size());
        Event divides = run.get(2);
        assertEquals(Arrays.asList("p", "CalcTest", "divides"), divides.getHierarchy());
        assertEquals("FAILED", divides.getResult());
        // time="0.5" seconds becomes 500 milliseconds.
        assertEquals(500, divides.getDuration());
        assertEquals("expected 2", divides.get("@firstError"));
        // The last event's duration is the sum of all cases: 0.25 + 0.5 + 1 s = 1750 ms.
        assertEquals(1750, run.get(4).getDuration());
    }
}
