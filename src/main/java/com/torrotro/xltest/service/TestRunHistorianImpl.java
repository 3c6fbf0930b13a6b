/*
 * Answers import-history questions for one test specification from stored events: when it last
 * started an import, and whether a run key has been seen before. Both methods look only at events
 * of type "importStarted" for the specification's name.
 */
package com.torrotro.xltest.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.xlt.plugin.api.resultparser.TestRunHistorian;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.repository.EventRepository;

import java.util.List;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunHistorianImpl implements TestRunHistorian {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunHistorianImpl.class);

    private final BaseTestSpecification testSpecification;
    private final EventRepository eventRepository;

    public TestRunHistorianImpl(BaseTestSpecification testSpecification, EventRepository eventRepository) {
        // Both dependencies are required; a null argument fails construction with a
        // NullPointerException.
        this.eventRepository = Preconditions.checkNotNull(eventRepository, "Event repository is required.");
        this.testSpecification = Preconditions.checkNotNull(testSpecification);
    }

    @Override
    public long timeOfLatestTestRun() {
        Event event = eventRepository.fetchLatest(testSpecification.getName(), "importStarted");

        if (event == null) {
            // 0 stands for a specification that has never started an import.
            return 0L;
        } else {
            LOG.debug("Testspecification id={} timeOfLatestTestRun={} event={}", new Object[] { testSpecification.getName(), event.getTestedAt(), event });
            // The time of the latest run is the testedAt value of the most recent importStarted
            // event.
            return event.getTestedAt();
        }
    }

    @Override
    public boolean isKnownKey(String key) {
        // A null key throws NullPointerException here, and an empty one throws
        // IllegalArgumentException on the next line.
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key));

        LOG.trace("Checking existence of previous run with key {}", key);

        // The match-all query adds no condition, so the three term filters decide alone: event
        // type, specification name and run key must all match.
        QueryBuilder qb = QueryBuilders.filteredQuery(
                QueryBuilders.matchAllQuery(),
                FilterBuilders.andFilter(new FilterBuilder[] {
                        FilterBuilders.termFilter("@type", "importStarted"),
                        FilterBuilders.termFilter("@testSpecification", testSpecification.getName()),
                        FilterBuilders.termFilter("@runKey", key)
                }));
        List<Event> queryResult = eventRepository.query(qb);

        // Any matching event makes the key known; how many match does not matter.
        boolean isKnown = !queryResult.isEmpty();

        LOG.debug("Testspecification id={} key={} isKnown={}", new Object[] { testSpecification.getName(), key, isKnown });

        return isKnown;
    }
}
