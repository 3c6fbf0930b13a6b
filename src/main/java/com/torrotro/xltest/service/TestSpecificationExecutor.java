/*
 * Runs test specifications, and imports of remote results, as tasks on a shared executor. Each
 * run's state is kept in a state holder under the specification name, and lifecycle events are
 * stored through an event repository. A single specification becomes one submitted task. A set
 * records its own start, submits each leaf child, recurses into nested sets, and then leaves a
 * waiting thread to record the set's finish once every direct child has counted down a shared
 * latch. Every event passes through a handler that checks its timestamp, stores it and updates the
 * running-run state, and the stored Futures let a second run be refused and a running one be
 * cancelled.
 */
package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.NothingToImportException;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.repository.TestRunsRepository;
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
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class TestSpecificationExecutor {

    private final EventRepository eventRepository;
    private final Importer importer;

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationExecutor.class);
    private final ExecutorService executorService;
    private final TestRunsRepository testRunsRepository;
    private final AutowireCapableBeanFactory beanFactory;
    private final TestExecutionStateHolder testExecutionStateHolder;

    @Autowired
    public TestSpecificationExecutor(ExecutorService executorService, TestRunsRepository testRunsRepository,
                                     EventRepository eventRepository, Importer importer,
                                     AutowireCapableBeanFactory beanFactory, TestExecutionStateHolder testExecutionStateHolder) {
        this.executorService = executorService;
        this.testRunsRepository = testRunsRepository;
        this.eventRepository = eventRepository;
        this.importer = importer;
        this.beanFactory = beanFactory;
        this.testExecutionStateHolder = testExecutionStateHolder;
    }

    /**
     * Entry point for a top-level run, so no parent latch is counted down when it ends. The
     * returned id is that of the top-level run only; it is returned once tasks are submitted, not
     * when they finish.
     */
    public UUID execute(final Executable executable, final Map<String, Object> parameters) throws Exception {
        return execute(executable, parameters, null);
    }

    /**
     * Registers a run under the specification name, submits the import and returns the new id at
     * once. Any exception thrown inside the task is seen only through the Future stored in the
     * state holder.
     */
    public UUID importAllAvailableResults(final ActiveTestSpecification testSpecification) throws ImportException {
        final UUID testRunId = UUID.randomUUID();
        final String testSpecificationName = testSpecification.getName();
        testExecutionStateHolder.newTestRun(testSpecificationName, testRunId);
        Future<String> task = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    testExecutionStateHolder.updateStartTime(testSpecificationName);
                    // The handler is scoped to the specification name, so an executionStarted
                    // event received during the import also syncs that specification's entry.
                    importer.importAllAvailableResults(testSpecification, testSpecification.getRemotePath(), getEventHandler(testSpecificationName), new Importer.ImportProgressCallback() {
                        @Override
                        public void update(int percentage) {
                            // NOOP currently
                        }
                    });
                } catch (AlreadyImportedException | NothingToImportException e) {
                    // Already-imported and nothing-to-import outcomes are rethrown without logging
                    // and without marking qualification as failed.
                    throw e;
                } catch (CannotRewriteHistoryException e) {
                    // Rethrown as it is rather than wrapped, unlike the two broader failure cases
                    // below, but the qualification is still set to failed first.
                    LOG.error("Error while importing the test specification {}", testSpecificationName, e);
                    testExecutionStateHolder.updateQualification(testSpecificationName, false, e.getMessage()); // be implicit, set qualification as failed directly
                    throw e;
                } catch (ImportException e) {
                    LOG.error("Error while importing the test specification {}", testSpecificationName, e);
                    testExecutionStateHolder.updateQualification(testSpecificationName, false, e.getMessage()); // be implicit, set qualification as failed directly
                    throw new TestSpecificationExecutionException(testSpecificationName, "Error while importing the test specification " + testSpecificationName, e);
                } catch (Exception e) {
                    LOG.error("Error while importing the test specification {}", testSpecificationName, e);
                    testExecutionStateHolder.updateQualification(testSpecificationName, false, e.getMessage()); // be implicit, set qualification as failed directly
                    throw new TestSpecificationExecutionException(testSpecificationName, "Error while importing the test specification " + testSpecificationName, e);
                } finally {
                    LOG.info("removing running task from local memory for specification {}", testSpecificationName);
                    // Runs on success and failure alike, so the name leaves the running cache and
                    // a later run of the same specification is not refused.
                    testExecutionStateHolder.moveTaskToExpiredCache(testSpecificationName);
                }
                return testSpecificationName;
            }
        });

        LOG.info("putting taskContext for test specification {} in local memory", testSpecificationName);
        // The Future is stored after submission so that cancel can find it through the running
        // cache.
        testExecutionStateHolder.updateTask(testSpecificationName, task);
        return testRunId;
    }

    /**
     * For a set this returns once all leaf tasks and the waiting thread are started; it does not
     * wait for them. The lock is reentrant, so the recursive call made for nested sets on the same
     * thread does not block.
     */
    private synchronized UUID execute(Executable baseTestSpec, Map<String, Object> parameters, CountDownLatch parentLatch) throws Exception {
        final UUID testRunId = java.util.UUID.randomUUID();
        // Checked before any event or state is recorded, so a rejected run leaves nothing behind;
        // for a set, every leaf descendant is checked. Synchronized, so a concurrent call checks
        // only after this one has registered its specifications as running.
        verifyNotExecutingAlready(baseTestSpec);

        if (baseTestSpec instanceof TestSpecificationSet) {
            executeChildrenRecursively((TestSpecificationSet) baseTestSpec, parameters, testRunId, parentLatch);
        } else {
            // A top-level single specification gets an unscoped handler and no finished-event
            // supplier, so only its own task reports its end.
            executeSingleSpec(baseTestSpec, parameters, testRunId, parentLatch, getEventHandler(), null);
        }
        return testRunId;
    }

    private void executeChildrenRecursively(TestSpecificationSet parentTestSpecification, final Map<String, Object> parameters,
                                            final UUID testRunId, final CountDownLatch parentLatch) throws Exception {
        // The latch counts every direct child, nested sets included; each child counts it down
        // once when it finishes, whether or not it throws, so the parent's finished event waits
        // for all of them.
        CountDownLatch childCountDownLatch = new CountDownLatch(parentTestSpecification.getExecutableSpecifications().size());
        // Unscoped handler for the set's own start and finish events; children get a handler
        // scoped to the set's name instead.
        EventHandler parentEventHandler = getEventHandler();
        parentEventHandler.onReceive(parentStartEvent(testRunId, parentTestSpecification.getName()));
        testExecutionStateHolder.newTestRun(parentTestSpecification.getName(), testRunId);

        for (Executable childTestSpecification : parentTestSpecification.getExecutableSpecifications()) {
            if (childTestSpecification instanceof TestSpecificationSet) {
                // A nested set re-enters execute, gets its own run id and checks, and counts down
                // this latch only from its own waiting thread once all of its children are done.
                execute(childTestSpecification, parameters, childCountDownLatch);
            } else if (childTestSpecification instanceof Executable) {
                // Each leaf gets its own run id. The childStarted and childFinished events carry
                // the set's run id and hold this id as the childRunId property.
                UUID childRunId = UUID.randomUUID();
                // Spring dependencies are injected into each leaf child before it runs; nested
                // sets are not autowired here.
                beanFactory.autowireBean(childTestSpecification);
                // Scoped to the set's name, so an executionStarted event from the child also syncs
                // the set's entry in the state holder.
                EventHandler eventHandler = getEventHandler(parentTestSpecification.getName());
                eventHandler.onReceive(childStartEvent(testRunId, childTestSpecification.getName(), childRunId));
                // The child's task sends the finished event when the child has finished, before it
                // counts down the latch.
                executeSingleSpec(childTestSpecification, parameters, childRunId, childCountDownLatch, eventHandler,
                        () -> childFinishedEvent(testRunId, childTestSpecification.getName(), childRunId));
            }
        }

        // A dedicated thread, outside the executor, blocks on the latch so that pool threads are
        // not held waiting. Example: a set with two leaves and one nested set gets a latch of 3.
        // Each leaf task counts down once and the nested set's waiting thread once, and at zero
        // executionFinished is sent. An empty set gets a latch of 0 and finishes at once.
        new WaitingParentThread(testRunId, parentTestSpecification.getName(), parentEventHandler, childCountDownLatch, parentLatch).start();
    }

    /**
     * Registers the run and submits one task. For a top-level run both latch and finishedEvent are
     * null; for a set's child they are the set's latch and the childFinished supplier.
     */
    private void executeSingleSpec(final Executable executable, final Map<String, Object> parameters, final UUID testRunId, final CountDownLatch latch, final EventHandler parentEventHandler, final Supplier<Event> finishedEvent) {

        final String testSpecificationName = executable.getName();
        testExecutionStateHolder.newTestRun(testSpecificationName, testRunId);

        Future<String> task = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    testExecutionStateHolder.updateStartTime(testSpecificationName);
                    LOG.debug("Calling execute on task specification {}", testSpecificationName);
                    executable.execute(testRunId, parameters, parentEventHandler);
                } catch (Throwable t) {
                    LOG.error("Error while executing the test specification {}", testSpecificationName, t);
                    throw new TestSpecificationExecutionException(testSpecificationName, "Error while executing the test specification " + testSpecificationName, t);
                } finally {
                    LOG.info("removing running task from local memory for specification {}", testSpecificationName);
                    // The finished event is sent whether or not execution failed. A failure to
                    // store it is only logged, so the latch countdown below still happens.
                    if (finishedEvent != null) {
                        try {
                            parentEventHandler.onReceive(finishedEvent.get());
                        } catch (Exception e) {
                            LOG.error("Unable to store the finished event of test specification {}", testSpecificationName, e);
                        }
                    }
                    // Counted down on success and on failure, so the waiting parent is released.
                    if (latch != null) {
                        latch.countDown();
                    }
                    testExecutionStateHolder.moveTaskToExpiredCache(testSpecificationName);
                }
                return testSpecificationName;
            }
        });
        LOG.info("putting taskContext for test specification {} in local memory", testSpecificationName);
        testExecutionStateHolder.updateTask(testSpecificationName, task);

    }

    /**
     * Each call builds a new handler that remembers only the given names. Steps run in order:
     * check, store, update cache. An event rejected by the check is therefore neither stored nor
     * reflected in the running state.
     */
    protected EventHandler getEventHandler(final String... testSpecifications) {
        return new EventHandler() {
            @Override
            public void onReceive(Event event) throws Exception {
                Event latestImportStartedEvent = eventRepository.fetchLatest(event.getTestSpecification(), "importStarted");
                checkNewEventIsModifiedAfterLatestExistingEvent(event, latestImportStartedEvent);
                eventRepository.insert(event);
                notifyExecutingRunCache(event, testSpecifications);
            }
        };
    }

    /**
     * For executionStarted, syncs both the specification named in the event and every name the
     * handler was scoped to. For qualificationComputed, the failure reason defaults to an empty
     * string when the event has none.
     */
    private void notifyExecutingRunCache(Event event, String... testSpecifications) {
        if (event.getType().equals("executionStarted")) {
            testExecutionStateHolder.syncIfNeeded((String) event.get("testSpecification"));
            testExecutionStateHolder.syncIfNeeded(testSpecifications);
        }
        if (event.getType().equals("qualificationComputed")) {
            String failureReason = "";
            if (event.hasProperty("failureReason")) {
                failureReason = (String) event.get("failureReason");
            }

            // Unboxed from the event property; a missing or non-Boolean value throws here, after
            // the event has already been inserted.
            boolean qualification = (Boolean) event.get("qualification");
            testExecutionStateHolder.updateQualification((String) event.get("testSpecification"), qualification, failureReason);
            LOG.debug("Updating qualification of the executed test specification {} run to : {}", event.get("testSpecification"), qualification);
        }
    }

    /**
     * Only leaf specifications are looked up in the running cache; a set's own name is never
     * checked.
     */
    private void verifyNotExecutingAlready(final Executable baseTestSpec) {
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
                // Rethrown at each set level with that set's name as the first argument. An outer
                // set therefore reports what the nested set's exception carries, not necessarily
                // the leaf.
                throw new ExecutableAlreadyRunningException(baseTestSpec.getName(), "Can't execute " + baseTestSpec.getName() + " since one of its children " + e.getSpecificationName() + " is already running");
            }
        } else {
           checkSpecificationRunning(baseTestSpec.getName());
        }
    }

    private void checkSpecificationRunning(String specificationName) {
        if (testExecutionStateHolder.getFromRunningCache(specificationName) != null) {
            throw new ExecutableAlreadyRunningException(specificationName, "Can't execute test specification " + specificationName + " as it is already running");
        }
    }

    /**
     * Interrupts the stored task if it is still running; an unknown name or a finished task only
     * logs or does nothing.
     */
    public void cancel(String testSpecificationName) {
        // Read once, as the entry may leave the running cache at any time.
        ExecutingTestRun running = testExecutionStateHolder.getFromRunningCache(testSpecificationName);
        if (running == null)
        {
            LOG.warn("Can't cancel the tasks since can't find any running tasks for specification {}", testSpecificationName);
            return;
        }

        Future task = running.getTask();

        if (task != null && !task.isDone()) {
            // cancel(true) may interrupt the worker thread. The task's finally block still runs,
            // so the latch and the running cache are updated as on failure.
            boolean result = task.cancel(true);
            LOG.info("Requested to cancel test run for {} => {}", testSpecificationName, result);
        }
    }

    /**
     * childStarted and childFinished carry the parent's run id; executionStarted and
     * executionFinished below describe the set itself.
     */
    private Event childFinishedEvent(UUID testRunId, String specification, UUID childRunId) {
        return new Event(testRunId, "childFinished", Event.props("childRunId", childRunId.toString(), "testSpecification", specification));
    }

    private Event childStartEvent(UUID testRunId, String specification, UUID childRunId) {
        return new Event(testRunId, "childStarted", Event.props("childRunId", childRunId.toString(), "testSpecification", specification));
    }

    private Event parentFinishedEvent(UUID testRunId, String specification) {
        return new Event(testRunId, "executionFinished", Event.props("testSpecification", specification));
    }

    private Event parentStartEvent(UUID testRunId, String specification) {
        return new Event(testRunId, "executionStarted", Event.props("testSpecification", specification));
    }

    /**
     * One instance per set run. It ties completion of the set's children to its finished event and
     * to the enclosing set's latch.
     */
    private class WaitingParentThread extends Thread {
        private final UUID testRunId;
        private final EventHandler parentEventHandler;
        private final String specificationName;
        private final CountDownLatch countDownLatch;
        private CountDownLatch parentCountDownLatch;

        public WaitingParentThread(final UUID testRunId, final String name, EventHandler parentEventHandler, CountDownLatch countDownLatch, CountDownLatch parentCountDownLatch) {
            this.testRunId = testRunId;
            this.specificationName = name;
            this.parentEventHandler = parentEventHandler;
            this.countDownLatch = countDownLatch;
            this.parentCountDownLatch = parentCountDownLatch;
        }

        @Override
        public void run() {
            try {
                // Blocks until every direct child has counted down. An interrupt here, or a
                // rejected finished event, goes to the catch, and the enclosing set's latch is
                // then not counted down by this thread.
                countDownLatch.await();
                parentEventHandler.onReceive(parentFinishedEvent(testRunId, specificationName));
                // Moves the set's own entry only after its finished event is stored.
                testExecutionStateHolder.moveTaskToExpiredCache(specificationName);
                if (parentCountDownLatch != null)  {
                    parentCountDownLatch.countDown();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // TODO: handle error
            }
        }
    }

    /**
     * Applies only when a latest event exists and has the same type as the new one. Equal
     * timestamps pass. Example: latest importStarted at 200, new importStarted at 150 throws, at
     * 200 passes; a new executionStarted at 100 passes because the types differ.
     */
    public static void checkNewEventIsModifiedAfterLatestExistingEvent(Event event, Event latestImportStartedEvent) throws CannotRewriteHistoryException {
        if (latestImportStartedEvent != null) {
            if (latestImportStartedEvent.getType().equals(event.getType())) { // check only within events types
                if (event.getLastModified() < latestImportStartedEvent.getLastModified()) {
                    throw new CannotRewriteHistoryException(event, latestImportStartedEvent);
                }
            }
        }
    }
}
