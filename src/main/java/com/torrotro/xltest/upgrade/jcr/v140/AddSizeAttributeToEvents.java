/*
 * Adds a numeric "@size" attribute to every "importFinished" event that lacks one. The "@size"
 * field is first mapped as a long for that event type. The events matching "@type:importFinished"
 * are then handed to bulkUpdate with the configured batch size and the inner processor. For each
 * event, the processor counts the events whose "@runId" equals the event's test run id, stores
 * that count as "@size", and persists the event. The index is refreshed before and after, so the
 * work starts from searchable data and its writes are visible afterwards.
 */
package com.torrotro.xltest.upgrade.jcr.v140;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.service.EventBulkProcessor;

import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AddSizeAttributeToEvents extends Upgrade {

    private static final Logger LOG = LoggerFactory.getLogger(AddSizeAttributeToEvents.class);

    private final EventRepository eventRepository;
    private final int batchSize;

    @Autowired
    public AddSizeAttributeToEvents(EventRepository eventRepository, @Qualifier("xlt.upgrader.elasticsearch-batch-size") int batchSize) {
        this.eventRepository = eventRepository;
        this.batchSize = batchSize;
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.4.0#1");
    }

    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        eventRepository.refreshIndex();
        try {
            Map<String, Object> properties = Event.props(
                    "type", "long",
                    "index", "not_analyzed",
                    "include_in_all", true
            );
            // The mapping has to exist before the bulk update writes "@size", so these two calls
            // must stay in this order.
            eventRepository.updateMapping("importFinished", "@size", properties);
            eventRepository.bulkUpdate("@type:importFinished", batchSize, new UpdateEventWithSizePropertyProcessor());
        } catch (Exception e) {
            // A failure in either step is wrapped here and the closing refresh is skipped; events
            // already persisted keep their new "@size".
            throw new UpgradeException("Unable to perform upgrade", e);
        }
        eventRepository.refreshIndex();

        return true;
    }

    class UpdateEventWithSizePropertyProcessor implements EventBulkProcessor {

        @Override
        public void process(final List<Event> events) {
            LOG.debug("UpdateEventWithSizePropertyProcessor, Processing {} events.", events.size());
            // Events that already carry "@size" are skipped and not persisted again, so rerunning
            // the upgrade leaves them untouched.
            events.stream()
                    .filter(event -> !event.hasProperty("@size"))
                    .forEach(this::updateEventWithSize);
        }

        private void updateEventWithSize(Event event) {
            TermFilterBuilder termFilterBuilder = FilterBuilders.termFilter("@runId", event.getTestRunId());
            // One count query is issued per event. For example, an event whose run has 42 events
            // with that "@runId" gets "@size" 42.
            long realCount = eventRepository.count(termFilterBuilder);
            event.update("@size", realCount);
            eventRepository.updateAndPersist(event);
        }
    }
}
