/*
 * Builds one test run's summary from its list of events. The run id comes from the first event. If
 * importFinished gives an @size that differs from the event count, a warning is logged. Start data
 * is taken from executionStarted or else importStarted, and construction throws when neither
 * exists. Finish data comes from importFinished or else executionFinished. Failure reason and pass
 * flag come from an optional qualification result. Every non-standard event property is gathered
 * into the parameters map. The id-only constructor leaves everything else at defaults, with
 * parameters null.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRun;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunImpl implements TestRun {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunImpl.class);

    /**
     * These keys are never copied into parameters; all other event properties are.
     */
    private static final Set<String> standardProps = new HashSet<>(Arrays.asList(
            "@createdAt",
            "@testSpecification",
            "@runId",
            "@type"));

    private final String testRunId;

    private String testSpecificationName;

    private Date startTime;

    private Date finishedTime;

    private boolean qualificationResult;

    private String failureReason;

    private Map<String, Object> parameters;

    /**
     * Set only from an importFinished event, otherwise left at 0.
     */
    private int duration;

    /**
     * parameters stays null here until setParameters is called.
     */
    public TestRunImpl(String id){
        this.testRunId = id;
    }

    public TestRunImpl(List<Event> events) {
        this(events, null);
    }

    public TestRunImpl(List<Event> events, QualificationResult qualificationResult) {
        parameters = new HashMap<>();
        // Only the first event's id is used, and the other events' ids are not compared. An empty
        // list gives a null id, and then createTestRun throws because it finds no start event.
        testRunId = findTestRunId(events);
        verifyRunIntegrity(events);

        createTestRun(
                findEvent(events, "executionStarted"),
                findEvent(events, "importStarted"),
                findEvent(events, "importFinished"),
                findEvent(events, "executionFinished"),
                qualificationResult);
    }

    private void verifyRunIntegrity(List<Event> events) {
        Event event = findEvent(events, "importFinished");
        if (event == null) {
            return;
        }

        // For example, an @size of 5 with 4 events logs a warning, and construction carries on.
        int expectedSize = (Integer) event.get("@size");
        if (expectedSize != events.size()) {
            LOG.warn("TestRun {} should have {} elements, but has only {}", event.getTestRunId(), expectedSize, events.size());
        }
    }


    private String findTestRunId(List<Event> events) {
        return events.isEmpty() ? null : events.get(0).getTestRunId();
    }

    private Event findEvent(List<Event> events, String eventType) {
        // The first event of the given type wins, and later duplicates are ignored.
        return events.stream().filter(event -> eventType.equals(event.getType())).findFirst().orElse(null);
    }

    private void createTestRun(Event executionStartedEvent,
                               Event importStartedEvent,
                               Event importFinishedEvent,
                               Event executionFinishedEvent,
                               QualificationResult qualificationResult) {
        // executionStarted takes priority when both start events exist. Its start time is read
        // from @createdAt, while importStarted uses @testedAt, both as epoch milliseconds.
        if (executionStartedEvent != null) {
            LOG.debug("Creating testRun with runId {} from startEvent {}", testRunId, executionStartedEvent);
            setTestSpecificationName((String) executionStartedEvent.getRequired("@testSpecification"));
            setStartTime(new Date(((Number) executionStartedEvent.getRequired("@createdAt")).longValue()));
            updateParameters(executionStartedEvent);
        } else if (importStartedEvent != null) {
            LOG.debug("Creating testRun with runId {} from importStartedEvent {}", testRunId, importStartedEvent);
            setTestSpecificationName((String) importStartedEvent.getRequired("@testSpecification"));
            setStartTime(new Date(((Number) importStartedEvent.getRequired("@testedAt")).longValue()));
            updateParameters(importStartedEvent);
        } else {
            throw new NoTestRunFoundException("Incomplete Test Run: executionStarted or importStarted event not found");
        }

        // A finish event counts only if it has @createdAt. importFinished takes priority, and only
        // it sets duration. With neither, finishedTime stays null and isFinished is false.
        if (importFinishedEvent != null && importFinishedEvent.hasProperty("@createdAt")) {
            setFinishedTime(importFinishedEvent.getTimestampAsDate());
            duration = importFinishedEvent.getDuration();
            updateParameters(importFinishedEvent);
        } else if(executionFinishedEvent != null && executionFinishedEvent.hasProperty("@createdAt")) {
            setFinishedTime(executionFinishedEvent.getTimestampAsDate());
            updateParameters(executionFinishedEvent);
        }

        // With no qualification result, the flag stays false and failureReason stays null. With
        // one, a null or empty reason becomes an empty string.
        if (qualificationResult != null) {
            setQualificationResult(qualificationResult.getQualification());
            String failureReason = "";
            if (!Strings.isNullOrEmpty(qualificationResult.getLastFailureReason()))
                failureReason = qualificationResult.getLastFailureReason();
            setFailureReason(failureReason);
        }
    }

    /**
     * Events are applied start first, then finish, so the finish event wins on a shared key. For
     * example, start {browser: x} and finish {browser: y} give browser = y.
     */
    private void updateParameters(Event event) {
        if (event != null) {
            event.getProperties().keySet().stream().
                    filter(key -> !standardProps.contains(key)).
                    forEach(key -> parameters.put(key, event.get(key)));
        }
    }

    @Override
    public String getId() {
        return testRunId;
    }

    @Override
    public String getTestSpecificationName() {
        return testSpecificationName;
    }

    public void setTestSpecificationName(String testSpecificationName) {
        this.testSpecificationName = testSpecificationName;
    }

    @Override
    public Date getStartTime() {
        // Returns a copy, so callers cannot change the stored time through it. The setter,
        // however, keeps the Date it is given.
        return startTime != null ? new Date(startTime.getTime()) : null;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getFinishedTime() {
        return finishedTime != null ? new Date(finishedTime.getTime()) : null;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    @Override
    public boolean isFinished() {
        return finishedTime != null;
    }

    @Override
    public boolean getQualificationResult() {
        return qualificationResult;
    }

    public void setQualificationResult(boolean qualificationResult) {
        this.qualificationResult = qualificationResult;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public int getDuration() {
        // A negative stored duration is replaced by the millisecond gap between finish and start,
        // cast to int. For example, start 1000 and finish 4500 give 3500.
        if (duration < 0)
            return (int) (finishedTime.getTime() - startTime.getTime());
        return duration;
    }

    // @deprecated
    @Deprecated
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    // @deprecated
    @Deprecated
    public boolean hasParameter(String parameterName) {
        // Returns false rather than failing when parameters is null.
        return getParameters() != null && getParameters().containsKey(parameterName);
    }

    // @deprecated
    @Deprecated
    public Object getParameter(String parameterName) {
        return getParameters().get(parameterName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("testRunId", testRunId)
                .add("testSpecificationName", testSpecificationName)
                .add("startTime", startTime)
                .add("finishedTime", finishedTime)
                .add("qualificationResult", qualificationResult)
                .add("failureReason", failureReason)
                .add("parameters", parameters)
                .add("@duration", duration)
                .toString();
    }

}
