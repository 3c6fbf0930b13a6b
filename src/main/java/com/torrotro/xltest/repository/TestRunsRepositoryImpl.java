/*
 * Rebuilds test runs from stored events, which are fetched through Elasticsearch filters, and
 * pairs each run with a QualificationResult entity found by run id in the repository service.
 * Filters come from constructSearchQuery. It ANDs an optional starting filter with one term filter
 * per text parameter and one "and"-executed terms filter per collection parameter. The lookup
 * methods first find run ids through importStarted or executionStarted events, then call
 * getTestRun once per id. Each returned run therefore costs one event query plus one entity
 * lookup. Result order comes from a sort on @testedAt or @createdAt in the event query, or from an
 * in-memory sort on start time.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.TestRunImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TestRunsRepositoryImpl implements TestRunsRepository {

    private static Logger LOG = LoggerFactory.getLogger(TestRunsRepositoryImpl.class);

    /**
     * Source of all events. Every query in this class goes through it.
     */
    private final EventRepository eventRepository;
    /**
     * Supplies the QualificationResult entities that getTestRun attaches to a run.
     */
    private final RepositoryService repository;

    @Autowired
    public TestRunsRepositoryImpl(EventRepository eventRepository, RepositoryService repository) {
        this.eventRepository = eventRepository;
        this.repository = repository;
    }

    @Override
    public TestRun getTestRun(String testRunId) {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("@runId", testRunId.toString());

        FilterBuilder query = constructSearchQuery(null, queryParams);
        List<Event> events = eventRepository.query(query);

        SearchParameters sp = new SearchParameters();
        sp.setType(Type.valueOf(QualificationResult.class));
        sp.setName(testRunId);
        List<QualificationResult> qualificationResults = repository.listEntities(sp);

        if (qualificationResults.size() == 1) {
            return new TestRunImpl(events, qualificationResults.get(0));
        } else {
            return new TestRunImpl(events);
        }

    }


    private FilterBuilder constructQuery(long startTime, long endTime, Map<String, Object> queryParameters) {

        return constructSearchQuery(FilterBuilders.rangeFilter("@createdAt").gte(startTime).lte(endTime), queryParameters);
    }

    /**
     * A null initial filter leaves only the parameter filters. A String value with no text is
     * neither a text value nor a Collection, so it ends in the IllegalArgumentException branch. An
     * empty Collection adds no filter at all, so it places no constraint on its key.
     */
    public static FilterBuilder constructSearchQuery(FilterBuilder initialFilterBuilder, Map<String, Object> queryParameters) {

        List<FilterBuilder> filterBuilders = new ArrayList<>(queryParameters.size() + 1);
        if (initialFilterBuilder != null) {
            filterBuilders.add(initialFilterBuilder);
        }

        for (Map.Entry<String, Object> entry : queryParameters.entrySet()) {
            Object value = entry.getValue();

            if (isStringValue(value)) {
                filterBuilders.add(FilterBuilders.termFilter(entry.getKey(), value));

            } else if (value instanceof Collection) {
                Collection collection = (Collection) value;
                if (!collection.isEmpty()) {
                    // Uses a termsFilter with execution = "and" because if there's more than one entry in parameters[key], all of those values should match.
                    // A termFilter can only contain a single value per key.
                    List<String> values = new ArrayList<>(collection);
                    filterBuilders.add(FilterBuilders.termsFilter(entry.getKey(), values.toArray()).execution("and"));
                }
            } else {
                // Any value type other than String or Collection is rejected, for example a Long
                // run id. A null value reaches value.getClass() and throws NullPointerException.
                throw new IllegalArgumentException(String.format("Unsupported type %s in constructSearchQuery().", value.getClass().getSimpleName()));
            }

        }

        FilterBuilder searchFilter = FilterBuilders.andFilter(filterBuilders.toArray(new FilterBuilder[filterBuilders.size()]));
        LOG.trace("search filter = {}", searchFilter);
        return searchFilter;
    }

    /**
     * True only for a String with at least one non-whitespace character. " " fails the check,
     * "abc" passes.
     */
    private static boolean isStringValue(Object value) {
        return (value instanceof String) && Strings.hasText((String) value);
    }

    private List<Event> getEventsBetweenByType(long startTime, long endTime, String eventType, Map<String, Object> queryParameters) {

        Map<String, Object> startTestRunQuery = new HashMap<>(queryParameters);
        startTestRunQuery.put("@type", eventType);

        FilterBuilder query = constructQuery(startTime, endTime, startTestRunQuery);
        return eventRepository.query(query);
    }

    /**
     * Both ends of the date range are inclusive. Which matching event counts as latest is left to
     * eventRepository.fetchLatest.
     */
    public Event getLatestEventOfType(String testSpecification, String eventType, long fromDate, long endDate) {
        Map<String, Object> latestEventsQuery = new HashMap<>();
        latestEventsQuery.put("@type", eventType);
        latestEventsQuery.put("@testSpecification", testSpecification);

        FilterBuilder query = constructQuery(fromDate, endDate, latestEventsQuery);
        return eventRepository.fetchLatest(query);
    }

    @Override
    public TestRun getLatestTestRun(String testSpecification, long fromDate) {
        // Uses the current clock time as the inclusive upper bound.
        return getLatestTestRun(testSpecification, fromDate, System.currentTimeMillis());
    }

    /**
     * Checks whether TestRuns exist, have started and finished events
     *
     * @param testSpecificationName the TestSpecification to search for
     * @return returns true if there are TestRuns and false if there aren't.
     */
    @Override
    public boolean hasTestRuns(String testSpecificationName) {
        // Reads at most four start/finish events, sorted by @runId, so only the runs that sort
        // first are examined. Fewer than two events can't form a started/finished pair, so the
        // method returns false at once.
        FilterBuilder typesFilter = FilterBuilders.termsFilter("@type", "importStarted", "importFinished", "executionStarted", "executionFinished");
        FilterBuilder testSpecFilter = FilterBuilders.termFilter("@testSpecification", testSpecificationName);

        FilterBuilder theFilter = FilterBuilders.andFilter(testSpecFilter, typesFilter);
        List<Event> events = eventRepository.query(theFilter, SortBuilders.fieldSort("@runId").order(SortOrder.ASC), 4);

        if (events.size() < 2)
            return false;

        List<Event> executionEvents = events.stream()
                .filter(ev -> ev.isOfType("executionStarted") || ev.isOfType("executionFinished"))
                .collect(Collectors.toList());

        // Whatever remains after the execution events are removed is the import events. Each group
        // is then checked on its own, so an importStarted can't pair with an executionFinished.
        events.removeAll(executionEvents);
        return isRun(executionEvents) || isRun(events);
    }

    private boolean isRun(List<Event> events) {
        for (int i = 0; i < events.size() - 1; i++) {
            Event e1 = events.get(i);
            Event e2 = events.get(i + 1);

            if (e1.getTestRunId().equals(e2.getTestRunId()) && !e1.getType().equals(e2.getType()))
                return true;
        }

        return false;
    }

    @Override
    public TestRun getLatestTestRun(String testSpecification, long fromDate, long endDate) {

        LOG.debug("getLatestTestRun: testSpecification={} from={} to={}", testSpecification, fromDate, endDate);

        // An import start takes precedence whenever one exists, whatever its time compared with
        // the execution start. The execution start is used only when no import start is found, and
        // the method returns null when neither is found.
        Event executionStartedEvent = getLatestEventOfType(testSpecification, "executionStarted", fromDate, endDate);
        Event importStartedEvent = getLatestEventOfType(testSpecification, "importStarted", fromDate, endDate);

        if (executionStartedEvent != null && importStartedEvent == null) {
            return getTestRun(executionStartedEvent.getTestRunId());
        } else if (importStartedEvent != null) {
            return getTestRun(importStartedEvent.getTestRunId());
        }

        return null;
    }

    /**
     * Orders the bounds so a reversed range still works: start 2000 and end 1000 becomes
     * 1000..2000.
     */
    public List<TestRun> getTestRunsBetween(String testSpecificationName, long startTime, long endTime) {
        Map<String, Object> eventsByTestSpecification = new HashMap<>();
        eventsByTestSpecification.put("@testSpecification", testSpecificationName);

        return getTestRuns(
                eventsByTestSpecification,
                Math.min(startTime, endTime),
                Math.max(startTime, endTime));
    }

    /**
     * Run ids are the union of those seen on executionStarted and importStarted events in the
     * range. Keying by run id collapses several start events of one run into a single entry, so
     * each run is built only once.
     */
    public List<TestRun> getTestRuns(Map<String, Object> queryParameters, long startTime, long endTime) {

        List<Event> allStartEventsAsList = getEventsBetweenByType(startTime, endTime, "executionStarted", queryParameters);
        Map<String, Event> startEvents = getAllEventsAsMap(allStartEventsAsList);

        List<Event> allImportStartedEvents = getEventsBetweenByType(startTime, endTime, "importStarted", queryParameters);
        Map<String, Event> importStartedEvents = getAllEventsAsMap(allImportStartedEvents);

        Set<String> allIds = getAllUuids(startEvents, importStartedEvents);

        List<TestRun> testRuns = new ArrayList<>();
        for (String uuid : allIds) {
            testRuns.add(getTestRun(uuid));
        }

        // Runs without a start time sort first
        Collections.sort(testRuns, new Comparator<TestRun>() {
            @Override
            public int compare(TestRun o1, TestRun o2) {
                // A missing start time is treated as the epoch, which is why those runs come
                // first.
                Date startTime1 = (o1.getStartTime() != null) ? o1.getStartTime() : new Date(0);
                Date startTime2 = (o2.getStartTime() != null) ? o2.getStartTime() : new Date(0);
                return startTime1.compareTo(startTime2);
            }
        });

        return testRuns;
    }

    private Set<String> getAllUuids(Map<String, Event> startEvents, Map<String, Event> importStartedEvents) {
        Set<String> allUuids = new HashSet<>();
        allUuids.addAll(startEvents.keySet());
        allUuids.addAll(importStartedEvents.keySet());

        return allUuids;
    }

    /**
     * When two events share a run id, the later one in the list overwrites the earlier.
     */
    private Map<String, Event> getAllEventsAsMap(List<Event> events) {
        Map<String, Event> map = new HashMap<>();
        for (Event ev : events) {
            map.put(ev.getTestRunId(), ev);
        }
        return map;
    }

    @Override
    public List<TestRun> getPreviousTestRuns(TestRun testRun, int max) {
        LOG.debug("getPreviousTestRuns testRun={} max={}", testRun, max);

        // Keeps only runs tested strictly before this run's start time. The descending sort
        // returns the nearest earlier runs first, up to max. A run without a start time fails here
        // with NullPointerException.
        FilterBuilder rangeFilter = FilterBuilders.rangeFilter("@testedAt").lt(testRun.getStartTime().getTime());
        return getTestRuns(testRun, rangeFilter, max, SortOrder.DESC);

    }

    @Override
    public List<TestRun> getPreviousRuns(String testSpecificationName, int max) {
        // Newest start events come first by @createdAt. Because max limits events rather than
        // runs, a run with both an importStarted and an executionStarted event in the window
        // appears twice.
        FilterBuilder theFilter = FilterBuilders.andFilter(FilterBuilders.termFilter("@testSpecification", testSpecificationName),
                FilterBuilders.termsFilter("@type", "importStarted", "executionStarted"));
        return eventRepository.query(theFilter, SortBuilders.fieldSort("@createdAt").order(SortOrder.DESC), max).stream()
                .map(ev -> getTestRun(ev.getTestRunId())).collect(Collectors.toList());
    }

    public List<TestRun> getLaterTestRuns(TestRun testRun, int max) {
        LOG.debug("getLaterTestRuns testRun={} max={}", testRun, max);
        // Keeps only runs tested strictly after this run's start time, oldest first, up to max.
        FilterBuilder rangeFilter = FilterBuilders.rangeFilter("@testedAt").gt(testRun.getStartTime().getTime());

        return getTestRuns(testRun, rangeFilter, max, SortOrder.ASC);

    }

    private List<TestRun> getTestRuns(TestRun testRun, FilterBuilder rangeFilter, int max, SortOrder sortOrder) {

        // Only importStarted events are used, so runs that were executed but never imported are
        // not found here.
        FilterBuilder typesFilter = FilterBuilders.termFilter("@type", "importStarted");
        FilterBuilder testSpecFilter = FilterBuilders.termFilter("@testSpecification", testRun.getTestSpecificationName());

        FilterBuilder theFilter = FilterBuilders.andFilter(testSpecFilter, typesFilter, rangeFilter);
        LOG.debug("filter={}", theFilter);

        List<Event> importStartedEvents = eventRepository.query(theFilter, SortBuilders.fieldSort("@testedAt").order(sortOrder), max);
        // Lists.transform returns a lazy view. getTestRun runs again on every element access,
        // which repeats both repository lookups each time.
        return Lists.transform(importStartedEvents, new Function<Event, TestRun>() {
            @Override
            public TestRun apply(Event ev) {
                return getTestRun(ev.getTestRunId());
            }
        });
    }

    public List<Event> getEventsBetween(long startTime, long endTime, Map<String, Object> propertyFilter) {

        FilterBuilder query = constructQuery(startTime, endTime, propertyFilter);
        return eventRepository.query(query);
    }

    @Deprecated
    public List<Event> getResultEventsThatChangedFromLastRun(TestRun testRun) {
        List<TestRun> oneRunBefore = getPreviousTestRuns(testRun, 1);
        if (oneRunBefore.isEmpty()) {
            return Lists.newArrayList();
        }

        TestRun oldTestRun = oneRunBefore.get(0);

        Predicate<Event> containingHierarchyAndResult = new Predicate<Event>() {
            @Override
            public boolean apply(Event event) {
                // Only events that carry both a hierarchy and a result can be matched across runs.
                return (event.hasProperty("@hierarchy") && event.hasProperty("@result"));
            }
        };

        Function<Event, String> eventIndexFn = new Function<Event, String>() {
            @Override
            public String apply(com.torrotro.xlt.plugin.api.testrun.Event event) {
                // Builds the match key by joining the hierarchy with ';', so ["suite","case"]
                // becomes "suite;case".
                return Joiner.on(';').join((Iterable<?>) event.get("@hierarchy"));
            }
        };

        Collection<Event> events = Collections2.filter(getEventsForTestRun(testRun, Collections.<String, Object>emptyMap()), containingHierarchyAndResult);
        Collection<Event> oldEvents = Collections2.filter(getEventsForTestRun(oldTestRun, Collections.<String, Object>emptyMap()), containingHierarchyAndResult);

        // Maps.uniqueIndex throws IllegalArgumentException if two events in one run produce the
        // same hierarchy key.
        Map<String, Event> events_map = Maps.uniqueIndex(events, eventIndexFn);
        Map<String, Event> oldEvents_map = Maps.uniqueIndex(oldEvents, eventIndexFn);

        List<Event> deltaEvents = new ArrayList(100);

        for (Event ev : events_map.values()) {
            String name = Joiner.on(';').join((Iterable<?>) ev.get("@hierarchy"));

            // An event is reported only when its hierarchy exists in both runs and its result
            // differs. Tests that were added or removed between the runs are not reported.
            if (oldEvents_map.containsKey(name) && (!ev.getResult().equals(oldEvents_map.get(name).get("@result")))) {
                deltaEvents.add(ev);
            }
        }

        return deltaEvents;
    }

    public List<Event> getEventsForTestRun(TestRun testRun, Map<String, Object> eventProperties) {
        Map<String, Object> queryParams = new HashMap<>();
        if (eventProperties != null) queryParams.putAll(eventProperties);
        queryParams.put("@runId", testRun.getId());

        FilterBuilder query = constructSearchQuery(null, queryParams);
        return eventRepository.query(query);
    }

    @Override
    public void refreshIndex() {

        // Passed straight to the event repository, since this class keeps no index state of its
        // own.
        eventRepository.refreshIndex();
    }

}
