/*
 * Checks three rules. The first is when ExecutionParameters satisfy an ExecutionParameterRequest.
 * The second is how ExecutingTestRun turns elapsed time and an expected duration into a progress
 * event. The third is how TestExecutionStateHolder reports a run from registration through its
 * running cache to its expired cache until it drops out. The last test uses the Harness Spring
 * context, seeding a previous run in the event repository so the holder has a past duration to
 * estimate from.
 */
package com.torrotro.xltest.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.api.ExecuteJobsTest;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.utils.ExecutingTestRun;
import com.torrotro.xltest.view.ExecutionParameterRequest;
import com.torrotro.xltest.view.ExecutionParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What execution parameters satisfy, how progress is estimated, and how long a
 * finished run stays visible.
 */
public class ExecutionRulesTest {

    @Test
    public void parametersSatisfyARequestWhenEveryGapIsFilled() {
        // Request with one {{env}} gap in its command line, a host, and an empty set of allowed
        // values for env.
        ExecutionParameterRequest request = new ExecutionParameterRequest("run {{env}}", "Infrastructure/h", ImmutableMap.<String, Set<String>>of("env", ImmutableSet.<String>of()));
        // A value for env in the nested "parameters" map fills the gap; with no parameters at all
        // the request is not satisfied.
        assertTrue(new ExecutionParameters(ImmutableMap.<String, Object>of("parameters", ImmutableMap.of("env", "qa"))).satisfies(request));
        assertFalse(new ExecutionParameters(ImmutableMap.<String, Object>of()).satisfies(request));
        // Request with no command line, no host and no gaps.
        ExecutionParameterRequest bare = new ExecutionParameterRequest(null, null, Collections.<String, Set<String>>emptyMap());
        // A command line alone does not satisfy it; a hostId as well does.
        assertFalse(new ExecutionParameters(ImmutableMap.<String, Object>of("commandLine", "ls")).satisfies(bare));
        assertTrue(new ExecutionParameters(ImmutableMap.<String, Object>of("commandLine", "ls", "hostId", "Infrastructure/h")).satisfies(bare));
    }

    @Test
    public void progressIsElapsedTimeAgainstThePreviousAverage() {
        ExecutingTestRun run = new ExecutingTestRun("spec", "run");
        // The run started 30 s before the progress event is taken.
        run.setStartTime(new Date(System.currentTimeMillis() - 30000));
        // Expected 120000 ms with 30000 ms elapsed gives 30000 / 120000 = 25 %.
        ExecutionProgressEvent event = run.getProgressEvent(120000);
        assertEquals("running", event.getStatus());
        assertEquals(25, event.getPercentage());
        // Time left is 120000 − 30000 = 90000 ms, less the few milliseconds that pass between
        // setting the start and taking the event, hence the range.
        assertTrue(event.getTimeLeft() > 89000 && event.getTimeLeft() <= 90000);
        // An expected 10 s already exceeded by 30 s of elapsed time gives a percentage past 100,
        // which this test pins at 200.
        assertEquals(200, run.getProgressEvent(10000).getPercentage());
        run.setFinishedTime(new Date());
        // Once a finish time is set, the percentage is 100 whatever the expected duration.
        assertEquals(100, run.getProgressEvent(120000).getPercentage());
        run.setQualificationResult(false);
        // A false qualification turns the status to "failed".
        assertEquals("failed", run.getProgressEvent(120000).getStatus());
    }

    @Test
    public void theHolderEstimatesARunFromPreviousRunsAndExpiresItOnceFinished() throws Exception {
        String name = ExecuteJobsTest.executable(ExecuteJobsTest.project("i8 rules"), "i8 expiry", "true");
        TestSpecificationRepository specifications = Harness.context().getBean(TestSpecificationRepository.class);
        BaseTestSpecification spec = specifications.get(name);
        long now = System.currentTimeMillis();
        // Seeds a previous run of the same specification, imported 100 s ago and finished 40 s
        // ago.
        Harness.context().getBean(EventRepository.class).insert(Arrays.asList(
                Event.create("importStarted", "@runId", "i8-previous", "@testSpecification", name, "@testedAt", now - 100000, "@createdAt", now - 100000),
                Event.create("executionFinished", "@runId", "i8-previous", "@testSpecification", name, "@createdAt", now - 40000)), true);
        TestExecutionStateHolder holder = new TestExecutionStateHolder(Harness.context().getBean(TestRunsRepository.class), specifications, 1500);
        holder.newTestRun(name, "i8-run");
        // A registered run with no start time yet has no progress event.
        assertNull(holder.getProgressEvent(spec));
        holder.updateStartTime(name);
        assertEquals("running", holder.getProgressEvent(spec).getStatus());
        // the run's executionStarted event, then the executor's sync, give the previous run's 60s as expected duration
        Harness.context().getBean(EventRepository.class).insert(Arrays.asList(Event.create("executionStarted", "@runId", "i8-run", "@testSpecification", name)), true);
        holder.syncIfNeeded(name);
        ExecutionProgressEvent progress = holder.getProgressEvent(spec);
        // With about 60 s expected and only milliseconds elapsed, progress stays under 10 % with
        // more than 50 s left; the message shows both values on failure.
        assertTrue(progress.getPercentage() + "% " + progress.getTimeLeft(), progress.getPercentage() < 10 && progress.getTimeLeft() > 50000);
        // After moving the run to the expired cache, the running cache no longer has it, but
        // progress is still reported as "finished".
        holder.moveTaskToExpiredCache(name);
        assertNull(holder.getFromRunningCache(name));
        assertEquals("finished", holder.getProgressEvent(spec).getStatus());
        // Polls up to 50 times at 100 ms, so about 5 s, for the expired entry to drop out.
        for (int i = 0; i < 50 && holder.getProgressEvent(spec) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(holder.getProgressEvent(spec));
    }
}
