/*
 * Starts test specifications and nested sets of them on a shared executor service, tracks each
 * task in TestExecutionStateHolder, and records run events through handlers that check and persist
 * them in the event repository. A single specification becomes a TestSpecificationCallable. A set
 * is expanded recursively: it records executionStarted, submits each leaf child with a
 * childStarted event and a deferred childFinished event, and starts a WaitingParentThread. That
 * thread waits on a latch shared by all direct children, then records executionFinished and counts
 * down the enclosing set's latch. A separate path submits an import of results without running a
 * script, and the public cancel interrupts a running task.
 */
package com.torrotro.xltest.service.execution;

import com.torrotro.xlt.plugin.api.resultparser.ImportException;
import com.torrotro.xlt.plugin.api.resultparser.NothingToImportException;
import com.torrotro.xlt.plugin.api.resultparser.UnexpectedFormatException;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRunNotImportedInChronologicalOrderException;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.domain.ExecutableTestSpecification;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.service.ExecutableAlreadyRunningException;
import com.torrotro.xltest.service.ImportService;
import com.torrotro.xltest.service.TestExecutionStateHolder;
import com.torrotro.xltest.utils.ExecutingTestRun;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestSpecificationExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationExecutor.class);

    private final ExecutorService executorService;
    private final ImportService importService;
    private final EventRepository eventRepository;
    private final TestExecutionStateHolder testExecutionStateHolder;

    @Autowired
    public TestSpecificationExecutor(ExecutorService executorService, EventRepository eventRepository, ImportService importService, TestExecutionStateHolder testExecutionStateHolder) {
        this.executorService = executorService;
        this.eventRepository = eventRepository;
        this.importService = importService;
        this.testExecutionStateHolder = testExecutionStateHolder;
    }

    public String execute(Executable executable, Map<String, Object> parameters) throws Exception {
        return execute(executable, parameters, null, false);
    }

    public String forceExecute(Executable executable, Map<String, Object> parameters) throws Exception {
        return execute(executable, parameters, null, true);
    }

    /**
     * Synchronized with execute, so its running check and registration cannot interleave with
     * another start; it returns the new run id right away without waiting for the import.
     */
    public synchronized String importAllAvailableResults(final ActiveTestSpecification testSpecification) throws ImportException {

        final String testRunId = UUID.randomUUID().toString();
        final String testSpecificationName = testSpecification.getName();
        // Throws ExecutableAlreadyRunningException before anything is registered or submitted.
        checkSpecificationRunning(testSpecificationName);
        testExecutionStateHolder.newTestRun(testSpecificationName, testRunId);

        Future<String> task
                = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {

                try {
                    testExecutionStateHolder.updateStartTime(testSpecificationName);
                    importService.importTestResults(testSpecification, testRunId, testSpecification.getRemotePath());
                } catch (NothingToImportException e) {
                    LOG.info("Nothing to import for test specification {}: {}", testSpecificationName, e.getMessage());
                    throw e;
                } catch (TestRunNotImportedInChronologicalOrderException | UnexpectedFormatException e) {
                    LOG.error("Import failed: Error while importing test specification {}", testSpecificationName, e);
                    testExecutionStateHolder.updateQualification(testSpecificationName, false, e.getMessage());
                    throw e;
                } catch (ImportException e) {
                    LOG.info("Import failed for test specification {}: {}", testSpecificationName, e.getMessage());
                    throw e;
                } catch (Exception e) {
                    LOG.error("Exception: Error while importing test specification {}", testSpecificationName, e);
                    testExecutionStateHolder.updateQualification(testSpecificationName, false, e.getMessage());
                    throw new TestSpecificationExecutionException(testSpecificationName, "Error while importing test specification: " + e.getMessage(), e);
                } finally {
                    LOG.info("removing running task from local memory for specification {}", testSpecificationName);
                    // Runs on every outcome, so a failed import does not leave the specification
                    // in the running cache.
                    testExecutionStateHolder.moveTaskToExpiredCache(testSpecificationName);
                }

                return testSpecificationName;
            }
        });
        LOG.info("putting taskContext for test specification {} in local memory", testSpecificationName);
        testExecutionStateHolder.updateTask(testSpecificationName, task);
        return testRunId;
    }

    /**
     * parentLatch is null for a top-level call and is the enclosing set's latch for a nested set.
     * With force set, the already-running check is skipped. Synchronized, so a concurrent call
     * checks only after this one has registered its specifications as running.
     */
    private synchronized String execute(Executable baseTestSpec, Map<String, Object> parameters, CountDownLatch parentLatch, boolean force) throws Exception {

        // Fresh per call, so a nested set started from its parent gets its own run id.
        String testRunId = UUID.randomUUID().toString();

        if (!force) { // fail before fork, if any specification is already running
            verifyNotExecutingAlready(baseTestSpec);
        }

        if (baseTestSpec instanceof TestSpecificationSet) {
            TestSpecificationSet testSpecSet = (TestSpecificationSet) baseTestSpec;
            executeChildrenRecursively(testSpecSet, parameters, testRunId, parentLatch, force);
        } else {
            ExecutableTestSpecification ets = (ExecutableTestSpecification) baseTestSpec;
            // A top-level single specification gets a handler with no captured set names and no
            // finished event; parentLatch is null here for a top-level call.
            executeSingleSpec(ets, parameters, testRunId, parentLatch, getEventHandler(), null);
        }

        return testRunId;
    }

    private void executeChildrenRecursively(TestSpecificationSet parentTestSpecification, Map<String, Object> parameters, String testRunId, CountDownLatch parentLatch, boolean force) throws Exception {

        // One count per direct child, leaf or nested set: each leaf's callable counts down in its
        // finally block, and each nested set's WaitingParentThread counts down after its own
        // children. A set with two specifications and one subset starts at 3; an empty set starts
        // at 0, so its waiting thread reports it finished at once.
        CountDownLatch childCountDownLatch = new CountDownLatch(parentTestSpecification.getExecutableSpecifications().size());

        EventHandler parentEventHandler = getEventHandler();

        // The start event is stored and the set's run registered before any child is submitted.
        parentEventHandler.onReceive(parentStartEvent(testRunId, parentTestSpecification.getName()));
        testExecutionStateHolder.newTestRun(parentTestSpecification.getName(), testRunId);

        for (Executable childTestSpecification : parentTestSpecification.getExecutableSpecifications()) {
            if (childTestSpecification instanceof TestSpecificationSet) {
                // Re-enters this synchronized execute on the same thread, which Java monitors
                // allow; the child latch becomes the nested set's parentLatch, and the nested run
                // id returned is dropped.
                execute(childTestSpecification, parameters, childCountDownLatch, force);

            } else {
                String childRunId = UUID.randomUUID().toString();
                // Captures the parent set's name, so an executionStarted event passing through
                // this handler also syncs the set's entry.
                EventHandler eventHandler = getEventHandler(parentTestSpecification.getName());

                // Recorded under the parent's run id; childRunId then serves as the child's own
                // run id.
                eventHandler.onReceive(childStartEvent(testRunId, childTestSpecification.getName(), childRunId));
                // The child's task sends the finished event when the child has finished, before it
                // counts down the latch.
                executeSingleSpec((ExecutableTestSpecification) childTestSpecification, parameters, childRunId, childCountDownLatch, eventHandler,
                        () -> childFinishedEvent(testRunId, childTestSpecification.getName(), childRunId));
            }
        }
        // Started only after every child is submitted; this method returns without waiting for the
        // children.
        new WaitingParentThread(testRunId, parentTestSpecification.getName(), parentEventHandler, childCountDownLatch, parentLatch).start();
    }

    private void executeSingleSpec(ExecutableTestSpecification executable, Map<String, Object> parameters, String testRunId, CountDownLatch latch, EventHandler parentEventHandler, Supplier<Event> finishedEvent) {

        final String testSpecificationName = executable.getName();

        // The run entry is created before the task is submitted, so it exists before the task's
        // first state update.
        testExecutionStateHolder.newTestRun(testSpecificationName, testRunId);
        Future<String> task = submitSingleSpec(executable, parameters, testRunId, latch, parentEventHandler, finishedEvent);
        LOG.info("putting taskContext for test specification {} in local memory", testSpecificationName);
        testExecutionStateHolder.updateTask(testSpecificationName, task);
    }

    private Future<String> submitSingleSpec(ExecutableTestSpecification testSpecification, Map<String, Object> parameters, String testRunId, CountDownLatch latch, EventHandler parentEventHandler, Supplier<Event> finishedEvent) {
        return executorService.submit(new TestSpecificationCallable(testSpecification, testRunId, parameters, latch, parentEventHandler, testExecutionStateHolder, importService, finishedEvent));
    }


    /**
     * Each handler checks an event's order, persists it and then updates the running cache, all on
     * the caller's thread.
     */
    private EventHandler getEventHandler(final String... testSpecifications) {

        return new EventHandler() {

            @Override
            public void onReceive(Event event) throws Exception {
                Event latestImportStartedEvent = eventRepository.fetchLatest(event.getTestSpecificationName(), "importStarted");
                // A rejected event is neither stored nor passed to the cache sync.
                checkNewEventIsModifiedAfterLatestExistingEvent(event, latestImportStartedEvent);
                eventRepository.insert(event);
                notifyExecutingRunCache(event, testSpecifications);
            }
        };
    }

    private void notifyExecutingRunCache(Event event, String[] testSpecifications) {
        // Only executionStarted events trigger syncs, first for the event's @testSpecification and
        // then for each captured set name.
        if (event.getType().equals("executionStarted")) {
            testExecutionStateHolder.syncIfNeeded((String) event.get("@testSpecification"));
            testExecutionStateHolder.syncIfNeeded(testSpecifications);
        }
    }

    /**
     * Walks nested sets depth-first and stops at the first running leaf. Each set level rewraps
     * the exception, so for leaf L in subset S of set T the final message names T and says its
     * child S is running, not L.
     */
    private void verifyNotExecutingAlready(Executable baseTestSpec) {

        if (baseTestSpec instanceof TestSpecificationSet) {
            try {
                for (Executable child : ((TestSpecificationSet) baseTestSpec).getExecutableSpecifications()) {
                    if (child instanceof TestSpecificationSet) {
                        verifyNotExecutingAlready(child);
                    } else {
                        checkSpecificationRunning(child.getName());
                    }
                }
            } catch (ExecutableAlreadyRunningException e) {
                throw new ExecutableAlreadyRunningException(baseTestSpec.getName(), "Can't execute " + baseTestSpec.getName() + " since one of its children " + e.getSpecificationName() + " is already running");
            }
        } else {
            checkSpecificationRunning(baseTestSpec.getName());
        }
    }

    private void checkSpecificationRunning(String specificationName) {
        // A non-null running-cache entry counts as running, whatever its task's state.
        if (testExecutionStateHolder.getFromRunningCache(specificationName) != null) {
            throw new ExecutableAlreadyRunningException(specificationName, "Can't execute test specification " + specificationName + " as it is already running");
        }
    }

    public void cancel(String testSpecificationName) {
        // Read once, as the entry may leave the running cache at any time.
        ExecutingTestRun running = testExecutionStateHolder.getFromRunningCache(testSpecificationName);
        if (running == null) {
            LOG.warn("Can't cancel the tasks since can't find any running tasks for specification {}", testSpecificationName);
            return;
        }
        // A missing or finished task is left alone; cancel(true) also interrupts the thread
        // running the task.
        Future task = running.getTask();
        if (task != null && !task.isDone()) {
            boolean result = task.cancel(true);
            LOG.info("Requested to cancel test run for {} => {}", testSpecificationName, result);
        }
    }

    private Event childFinishedEvent(String testRunId, String specification, String childRunId) {
        // Child events carry both the parent set's run id and the child's own run id.
        return Event.create("childFinished", "@runId", testRunId, "childRunId", childRunId, "@testSpecification", specification);
    }

    private Event childStartEvent(String testRunId, String specification, String childRunId) {
        return Event.create("childStarted", "@runId", testRunId, "childRunId", childRunId, "@testSpecification", specification);
    }


    private Event parentFinishedEvent(String testRunId, String specification) {
        // The set-level events use the same types as a plain run: executionStarted and
        // executionFinished.
        return Event.create("executionFinished", "@runId", testRunId, "@testSpecification", specification);
    }

    private Event parentStartEvent(String testRunId, String specification) {
        return Event.create("executionStarted", "@runId", testRunId, "@testSpecification", specification);
    }

    /**
     * Runs on a plain thread outside the executor service and blocks there on the child latch, so
     * the caller of execute does not wait for the set.
     */
    private class WaitingParentThread extends Thread {

        private final String testRunId;
        private final String specificationName;
        private final EventHandler parentEventHandler;
        private final CountDownLatch countDownLatch;
        /**
         * Null for a top-level set.
         */
        private CountDownLatch parentCountDownLatch;

        public WaitingParentThread(String testRunId, String name, EventHandler parentEventHandler, CountDownLatch countDownLatch, CountDownLatch parentCountDownLatch) {
            this.testRunId = testRunId;
            this.specificationName = name;
            this.parentEventHandler = parentEventHandler;
            this.countDownLatch = countDownLatch;
            this.parentCountDownLatch = parentCountDownLatch;
        }

        @Override
        public void run() {
            try {
                // Blocks until every direct child has counted down once.
                countDownLatch.await();
                // Finished event first, then the cache move, then the enclosing latch, so an outer
                // set's executionFinished always follows this set's.
                parentEventHandler.onReceive(parentFinishedEvent(testRunId, specificationName));
                testExecutionStateHolder.moveTaskToExpiredCache(specificationName);
                if (parentCountDownLatch != null) {
                    parentCountDownLatch.countDown();
                }
            } catch (Exception e) {
                LOG.error("Exception in WaitingParentThread (ignoring)", e);
            }
        }
    }

    /**
     * Throws only when a latest importStarted event exists, has the same type as the new event,
     * and has a later testedAt. With a stored testedAt of 1000, a new event at 900 is rejected and
     * one at 1000 passes.
     */
    public static void checkNewEventIsModifiedAfterLatestExistingEvent(Event event, Event latestImportStartedEvent) throws TestRunNotImportedInChronologicalOrderException {
        if (latestImportStartedEvent != null
                && latestImportStartedEvent.getType().equals(event.getType())
                && event.getTestedAt() < latestImportStartedEvent.getTestedAt()) {
            throw new TestRunNotImportedInChronologicalOrderException(event, latestImportStartedEvent);
        }
    }


}
