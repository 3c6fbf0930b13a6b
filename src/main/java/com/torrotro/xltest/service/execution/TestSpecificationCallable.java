/*
 * Runs one executable test specification as a task on an executor: it resolves the specification's
 * command line from the run parameters, runs the specification's script with a set of named
 * bindings, then imports the produced test results. Events the script sends are tagged with the
 * specification's name and forwarded to the parent event handler. However the run ends, the
 * finally block sends the optional finished event, counts down the shared latch and moves the
 * specification's task to the expired cache, in that order.
 */
package com.torrotro.xltest.service.execution;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.torrotro.xlt.plugin.api.resultparser.ImportException;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ExecutableTestSpecification;
import com.torrotro.xltest.domain.ScriptedConfigurationItem;
import com.torrotro.xltest.service.ImportService;
import com.torrotro.xltest.service.TestExecutionStateHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.SimpleBindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSpecificationCallable implements Callable<String> {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationCallable.class);

    private final ExecutableTestSpecification specification;
    private final String testRunId;
    private final Map<String, Object> parameters;
    /**
     * Counted down exactly once per call, in the finally block, whether the script and import
     * succeed or fail; a waiting set thread blocks on it until all children have done so.
     */
    private final CountDownLatch latch;
    private final EventHandler parentEventHandler;
    private final TestExecutionStateHolder testExecutionStateHolder;
    private final ImportService importService;
    private final Supplier<Event> finishedEvent;


    /**
     * finishedEvent, when not null, goes to the parent event handler once the specification has
     * finished.
     */
    public TestSpecificationCallable(ExecutableTestSpecification specification, String testRunId, Map<String, Object> parameters, CountDownLatch latch, EventHandler parentEventHandler, TestExecutionStateHolder testExecutionStateHolder, ImportService importService, Supplier<Event> finishedEvent) {
        this.specification = specification;
        this.latch = latch;
        this.parameters = parameters;
        this.testRunId = testRunId;
        this.parentEventHandler = parentEventHandler;
        this.testExecutionStateHolder = testExecutionStateHolder;
        this.importService = importService;
        this.finishedEvent = finishedEvent;
    }

    /**
     * Null or empty input is returned unchanged without compiling. Otherwise Mustache fills
     * {{name}} placeholders from the map, unescaped, e.g. "run {{env}}" with env=qa gives "run qa".
     */
    protected String resolve(String commandLine, Map<String, Object> parameters) {
        if (commandLine != null && !commandLine.equals("")) {
            Template tmpl = Mustache.compiler().escapeHTML(false).compile(commandLine);
            return tmpl.execute(parameters);
        }
        return commandLine;
    }

    @Override
    public String call() throws Exception {

        try {
            testExecutionStateHolder.updateStartTime(specification.getName());

            LOG.debug("Calling execute on test specification {}", specification);

            final String resolvedCommandline = resolve(specification.getCommandLine(), parameters);

            // Engine-scope bindings the script sees: test_run_id, self, resolved_command_line,
            // event_handler and parameters.
            Bindings binding = new SimpleBindings();
            binding.put("test_run_id", testRunId);
            binding.put("self", specification);
            binding.put("resolved_command_line", resolvedCommandline);
            // Each event from the script is wrapped into a new Event with an @testSpecification
            // property naming this specification before it reaches the parent handler.
            binding.put("event_handler", new EventHandler() {
                @Override
                public void onReceive(Event event) throws Exception {
                    parentEventHandler.onReceive(new Event(event, Event.props("@testSpecification", specification.getName())));
                }
            });
            // The script gets its own copy, so changes it makes do not reach the map that sibling
            // specifications of the same set also receive; null becomes an empty map.
            binding.put("parameters", parameters == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parameters));

            ScriptedConfigurationItem scriptedConfigurationItem = new ScriptedConfigurationItem();
            scriptedConfigurationItem.setScriptLocation(specification.getScriptLocation());
            ScriptContext context = scriptedConfigurationItem.newScriptContext();
            context.setBindings(binding, ScriptContext.ENGINE_SCOPE);
            // The import runs only if the script returns normally; a script failure skips it and
            // lands in the catch below.
            scriptedConfigurationItem.execute(context, specification);
            importService.importTestResults(specification, testRunId, specification.getRemotePath());
        } catch (ImportException ie) {
            throw ie;
        } catch (Throwable t) {
            LOG.error("Error while executing the test specification {}", specification, t);
            throw new TestSpecificationExecutionException(specification.getName(), "Exception while executing test specification", t);
        } finally {
            LOG.info("removing running task from local memory for specification {}", specification);
            if (finishedEvent != null) {
                // A failing finished event is only logged, so the latch countdown and cache move
                // below still run; without the countdown the set's waiting thread would block
                // forever.
                try {
                    parentEventHandler.onReceive(finishedEvent.get());
                } catch (Exception e) {
                    LOG.error("Unable to store the finished event of test specification {}", specification, e);
                }
            }
            // Null for a specification started on its own, outside any set.
            if (latch != null) {
                latch.countDown();
            }
            testExecutionStateHolder.moveTaskToExpiredCache(specification.getName());
        }
        // Reached only on success; on failure the exception becomes the Future's result.
        return specification.getName();
    }

}
