/*
 * Tracks test runs in two stores keyed by test specification name: a concurrent map of running
 * runs, and a Guava cache of finished runs that drops each entry a fixed time after it was last
 * written (15000 ms by default). A run is registered with newTestRun, gets its task and start time
 * through updateTask and updateStartTime, and moves to the finished cache through
 * moveTaskToExpiredCache. Most reads pass through syncWithRepoIfNeeded, which lazily fills in the
 * start time and an expected duration from the test run and test specification repositories.
 * getProgress turns cached runs into progress events, and derives a finished set's outcome from
 * its children in the finished cache.
 */
package com.torrotro.xltest.service;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.ExecutionResult;
import com.torrotro.xltest.domain.NoTestRunFoundException;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.utils.ExecutingTestRun;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestExecutionStateHolder {

    private static final Logger LOG = LoggerFactory.getLogger(TestExecutionStateHolder.class);
    /**
     * Lifetime in milliseconds of a finished-cache entry, used by the autowired constructor.
     */
    private final static int DEFAULT_CACHE_EXPIRE_TIME = 15000;

    /**
     * Runs still executing, keyed by test specification name; moveTaskToExpiredCache is the only
     * method that removes entries.
     */
    private final ConcurrentHashMap<String, ExecutingTestRun> runningTasks = new ConcurrentHashMap<String, ExecutingTestRun>();

    /**
     * Finished runs under the same key; this class reads them with getIfPresent, which returns
     * null for absent or expired entries instead of loading them.
     */
    private final Cache<String, ExecutingTestRun> finishedTasks;

    private final TestRunsRepository testRunsRepository;
    private final TestSpecificationRepository testSpecificationRepository;

    private final long expireAfterMillisOfLastWrite;

    @Autowired
    public TestExecutionStateHolder(TestRunsRepository testRunsRepository, TestSpecificationRepository testSpecificationRepository) {
        this(testRunsRepository, testSpecificationRepository, DEFAULT_CACHE_EXPIRE_TIME);
    }

    /**
     * The cache is built last because createRunsCache reads expireAfterMillisOfLastWrite, which
     * must already be assigned.
     */
    public TestExecutionStateHolder(TestRunsRepository testRunsRepository, TestSpecificationRepository testSpecificationRepository, long expireAfterMillisOfLastWrite) {
        this.testRunsRepository = testRunsRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.expireAfterMillisOfLastWrite = expireAfterMillisOfLastWrite;
        this.finishedTasks = createRunsCache();
    }

    /**
     * Registers a running test run; it has no startTime yet.
     */
    public void newTestRun(String testSpecification, String taskId) {
        // putIfAbsent means a second registration for a name that is still running is ignored, so
        // the first task id is kept.
        runningTasks.putIfAbsent(testSpecification, new ExecutingTestRun(testSpecification, taskId));
    }

    /**
     * The name must be in runningTasks; otherwise get returns null and setFinishedTime throws a
     * NullPointerException.
     */
    public void moveTaskToExpiredCache(String testSpecification) {
        ExecutingTestRun executingTestRun = runningTasks.get(testSpecification);
        // Once a finish time is set, a missing expected duration no longer triggers a sync, so
        // only a missing start time still does.
        executingTestRun.setFinishedTime(new Date());
        // The run is put in the finished cache before it is removed from the running map, so
        // getCachedTestRun finds it in one store or the other throughout the move.
        finishedTasks.put(testSpecification, executingTestRun);
        runningTasks.remove(testSpecification);
    }

    public ExecutingTestRun getFromRunningCache(String testSpecification) {
        Preconditions.checkNotNull(testSpecification, "testSpecification cannot be null");
        ExecutingTestRun testRun = runningTasks.get(testSpecification);
        // Lookups also fill in the start time and expected duration lazily, so every read may hit
        // the repositories until both are known.
        syncWithRepoIfNeeded(testRun);
        return testRun;
    }

    /**
     * Unlike getFromRunningCache, each name is looked up in the running map first and then in the
     * finished cache.
     */
    public void syncIfNeeded(String... testSpecifications) {
        for (String testSpecification : testSpecifications) {
            ExecutingTestRun testRun = getCachedTestRun(testSpecification);
            syncWithRepoIfNeeded(testRun);
        }
    }

    /**
     * When the test run has no startTime, or is running with no expected duration, fills in both
     * from the repositories: the longest child duration for a test specification set,
     * otherwise the average duration of previous runs.
     */
    public void syncWithRepoIfNeeded(ExecutingTestRun testRun) {
        // Sync happens while the start time, or for a running run the expected duration (0), is
        // unknown: a run's own updateStartTime comes before its run is in the repository.
        if (testRun != null && (testRun.getStartTime() == null || testRun.getFinishedTime() == null && testRun.getAveragePreviousDuration() == 0)) {
            TestRun testRunFromRepo = null;
            try {
                // A run missing from the repository is handled like a NoTestRunFoundException: the
                // start time is left as it is.
                testRunFromRepo = testRunsRepository.getTestRun(testRun.getTestRunId());
            } catch (NoTestRunFoundException ignored) {
                // treated as not found
            }
            if (testRunFromRepo != null) {
                // The repository's start time overwrites any in-memory one, including one set
                // earlier by updateStartTime.
                testRun.setStartTime(testRunFromRepo.getStartTime());
                update(testRun);
            }
            ConfigurationItem ci = testSpecificationRepository.get(testRun.getTestSpecificationName());
            if (ci != null) {
                // The configuration item is cast without a check, so the repository must return a
                // BaseTestSpecification for this name.
                BaseTestSpecification baseTestSpecification = (BaseTestSpecification) ci;
                if (baseTestSpecification instanceof TestSpecificationSet) {
                    // A set's expected duration is the longest of its children's; each child is
                    // looked up through getCachedTestRun, which syncs that child first.
                    long longestDurationOfChildren = getLongestDurationOfChildren((TestSpecificationSet) baseTestSpecification);
                    testRun.setAveragePreviousDuration(longestDurationOfChildren);
                    LOG.debug("testRun details synced for TestSpecificationSet" + testRun.getTestSpecificationName());
                } else if (testRunFromRepo != null) {
                    long averagePreviousDuration = calculateAveragePreviousDuration(testRunFromRepo);
                    // A result of -1 (no finished previous runs) is not 0, so later reads stop
                    // re-syncing this run.
                    testRun.setAveragePreviousDuration(averagePreviousDuration);
                    LOG.debug("testRun details synced for test specification " + testRun.getTestSpecificationName());
                }

                update(testRun);
            }
        }
    }

    /**
     * Does nothing when the name has no running entry, for example after the run was moved to the
     * finished cache.
     */
    public void updateTask(String testSpecificationName, Future<String> task) {
        ExecutingTestRun cachedTestRun = getFromRunningCache(testSpecificationName);
        if (cachedTestRun != null) {
            cachedTestRun.setTask(task);
            update(cachedTestRun);
            LOG.debug("Executing Test run start date updated:" + cachedTestRun.getStartTime());
        }
    }

    public void updateStartTime(String testSpecificationName) {
        ExecutingTestRun cachedTestRun = getFromRunningCache(testSpecificationName);
        if (cachedTestRun != null) {
            // The start time is taken locally because the repository does not hold the run yet at
            // this point.
            cachedTestRun.setStartTime(new Date());
            update(cachedTestRun);
            LOG.debug("Executing Test run start date updated:" + cachedTestRun.getStartTime());
        }
    }

    /**
     * Records the qualification outcome and failure reason on the running entry; a name that is
     * not running is ignored.
     */
    public void updateQualification(String testSpec, boolean qualificationResult, String failureReason) {
        ExecutingTestRun cachedTestRun = getFromRunningCache(testSpec);
        if (cachedTestRun != null) {
            cachedTestRun.setQualificationResult(qualificationResult);
            cachedTestRun.setFailureReason(failureReason);
            update(cachedTestRun);
        }
    }

    /**
     * Specifications whose run is unknown or has no start time produce no event, so the list can
     * be shorter than the input.
     */
    public List<ExecutionProgressEvent> getProgress(List<BaseTestSpecification> testSpecifications) {
        LOG.trace("finding status of test specifications");
        List<ExecutionProgressEvent> events = new ArrayList<>();
        for (BaseTestSpecification testSpecification : testSpecifications) {
            ExecutionProgressEvent progressEvent = getProgressEvent(testSpecification);
            if (progressEvent != null) {
                events.add(progressEvent);
            }
        }
        return events;
    }

    public ExecutionProgressEvent getProgressEvent(BaseTestSpecification testSpecification) {
        ExecutingTestRun testRun = getCachedTestRun(testSpecification.getName());
        ExecutionProgressEvent progressEvent = null;

        // A run that has no start time, even after syncing, gives a null event.
        if (testRun != null && testRun.getStartTime() != null) {
            long averagePreviousDuration = testRun.getAveragePreviousDuration();
            progressEvent = testRun.getProgressEvent(averagePreviousDuration);

            // A set absent from the running map has finished, so its outcome comes from its
            // children rather than from its own run.
            if (getFromRunningCache(testSpecification.getName()) == null && testRun.isTestSpecificationSet()) {
                ExecutionResult executionResult = deriveStatusFromChildren(testSpecification);
                progressEvent.setExecutionResult(executionResult);
            }
        }

        return progressEvent;
    }

    /**
     * Returns null once the entry has expired, which is 15000 ms after its last put by default.
     */
    protected ExecutingTestRun getFromExpiredCache(String testSpecification) {
        ExecutingTestRun testRun = finishedTasks.getIfPresent(testSpecification);
        syncWithRepoIfNeeded(testRun);
        return testRun;
    }

    /**
     * replace only acts when the key is present, so for a run held in the finished cache only the
     * timestamp changes, on the object that cache already holds.
     */
    private void update(ExecutingTestRun cachedTestRun) {
        if (cachedTestRun != null) {
            cachedTestRun.setLastUpdateTime(new Date());
            runningTasks.replace(cachedTestRun.getTestSpecificationName(), cachedTestRun);
        }
    }

    /**
     * Returns failed as soon as any child still in the finished cache has status FAILED; children
     * that are running, expired or unknown are skipped. For example, children A finished and B
     * failed gives failed, while A finished and B expired gives finished.
     */
    private ExecutionResult deriveStatusFromChildren(BaseTestSpecification testSpecification) {
        if (testSpecification instanceof TestSpecificationSet) {
            Set<BaseTestSpecification> children = ((TestSpecificationSet) testSpecification).getAllChildren();
            for (BaseTestSpecification child : children) {
                ExecutingTestRun testRun = getFromExpiredCache(child.getName());
                if (testRun != null) {
                    // Each cached child is expected to carry an execution result; a null one would
                    // throw here.
                    if (testRun.getExecutionResult().getStatus().equals(ExecutionResult.ExecutionStatus.FAILED)) {
                        return ExecutionResult.failed();
                    }
                }
            }
        }
        return ExecutionResult.finished();
    }

    private ExecutingTestRun getCachedTestRun(String testSpecification) {
        ExecutingTestRun testRun = runningTasks.get(testSpecification);
        // The running map wins when a name is in both stores.
        testRun = testRun != null ? testRun : finishedTasks.getIfPresent(testSpecification);
        syncWithRepoIfNeeded(testRun);
        return testRun;
    }

    /**
     * Averages the duration of the previous test runs.
     */
    private long calculateAveragePreviousDuration(TestRun testRun) {
        // The average is taken over the previous runs the repository returns for this run.
        List<TestRun> previousRuns = testRunsRepository.getPreviousTestRuns(testRun, 10);
        return calculateAverageDuration(previousRuns);
    }

    private long calculateAverageDuration(List<TestRun> previousRuns) {
        Long totalDuration = 0L;
        int finishedRuns = 0;
        for (TestRun eachPrevious : previousRuns) {
            if (eachPrevious.getFinishedTime() != null) {
                // Runs without a finish time are left out. For example, runs of 30s and 60s plus
                // one unfinished run average (30+60)/2 = 45s.
                totalDuration += eachPrevious.getFinishedTime().getTime() - eachPrevious.getStartTime().getTime();
                finishedRuns++;
            }
        }
        // -1 when there are no finished previous runs, which also avoids dividing by zero.
        return finishedRuns > 0 ? totalDuration / finishedRuns : -1;
    }

    private long getLongestDurationOfChildren(TestSpecificationSet testSpecification) {
        // Starts at 0, so a set whose children are all uncached, or all at -1, gets 0. For
        // example, children at 40000, -1 and 25000 give 40000.
        long duration = 0;
        Set<BaseTestSpecification> children = testSpecification.getAllChildren();

        for (BaseTestSpecification eachChild : children) {
            ExecutingTestRun cachedTestRun = getCachedTestRun(eachChild.getName());
            if (cachedTestRun != null) {
                duration = Math.max(cachedTestRun.getAveragePreviousDuration(), duration);
            }
        }
        return duration;
    }

    /**
     * concurrencyLevel is Guava's hint for how many threads write at once; expiry is counted from
     * each put.
     */
    private Cache<String, ExecutingTestRun> createRunsCache() {
        return CacheBuilder
                .newBuilder()
                .concurrencyLevel(10)
                .expireAfterWrite(expireAfterMillisOfLastWrite, TimeUnit.MILLISECONDS)
                .build(new TestRunLoader());
    }

    /**
     * Builds a run from the latest repository run of the specification that started within the
     * last day, copying only its id and start time.
     */
    private class TestRunLoader extends CacheLoader<String, ExecutingTestRun> {
        @Override
        public ExecutingTestRun load(String key) throws Exception {
            // Cut-off in epoch milliseconds, one day before now.
            Long oneDayAgo = new DateTime().minusDays(1).getMillis();
            TestRun run = testRunsRepository.getLatestTestRun(key, oneDayAgo);
            ExecutingTestRun executingRun = new ExecutingTestRun(run.getTestSpecificationName(), run.getId());

            executingRun.setStartTime(run.getStartTime());
            return executingRun;
        }
    }

    public long getExpireAfterMillisOfLastWrite() {
        return expireAfterMillisOfLastWrite;
    }
}
