/*
 * Migrates Elasticsearch events to field names prefixed with "@". doUpgrade first updates the
 * index mappings for the new fields, then walks all events in batches through the inner processor,
 * which moves values from the old keys to the new ones and persists each event. The index is
 * refreshed before and after so the bulk walk and later searches see current data. Any failure
 * during mapping or rewriting is wrapped in an UpgradeException.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.service.EventBulkProcessor;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class RenameEventPropertiesUpgrade extends Upgrade {

    private static final Logger LOG = LoggerFactory.getLogger(RenameEventPropertiesUpgrade.class);

    private final EventRepository eventRepository;

    /**
     * Passed to bulkUpdate as the batch size for walking the events.
     */
    private final int batchSize;

    @Autowired
    public RenameEventPropertiesUpgrade(EventRepository eventRepository, @Qualifier("xlt.upgrader.elasticsearch-batch-size") int batchSize) {
        this.eventRepository = eventRepository;
        this.batchSize = batchSize;
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#3");
    }

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {

        // Refreshing first makes recently written events searchable, so the bulk walk includes
        // them.
        eventRepository.refreshIndex();

        try {

            // ImportStarted
            Map<String, Object> properties = Event.props("type", "long");
            // Mappings are set before the data is rewritten so the new fields are indexed with
            // these settings when the events are persisted.
            eventRepository.updateMapping("importStarted", "@createdAt", properties);
            properties = Event.props("type", "long");
            // the @createdAt mapping is applied twice
            eventRepository.updateMapping("importStarted", "@createdAt", properties);
            properties = Event.props("type", "string", "index", "not_analyzed", "include_in_all", false);
            eventRepository.updateMapping("importStarted", "@testSpecification", properties);
            properties = Event.props("type", "string", "index", "not_analyzed", "include_in_all", false);
            eventRepository.updateMapping("importStarted", "@type", properties);

            // FunctionalResult
            properties = Event.props("type", "string", "index", "not_analyzed", "include_in_all", true);
            eventRepository.updateMapping("functionalResult", "@tags", properties);
            properties = Event.props("type", "string", "index", "analyzed", "include_in_all", true);
            eventRepository.updateMapping("functionalResult", "@firstError", properties);

            // Loop over all events and rename their fields
            eventRepository.bulkUpdate("", batchSize, new RenameEventPropertiesProcessor());
        } catch (Exception e) {
            throw new UpgradeException("Unable to perform upgrade", e);
        }

        // This final refresh makes the rewritten events visible to searches once the upgrade
        // returns.
        eventRepository.refreshIndex();

        return true;
    }

    /**
     * An inner, non-static class, so process persists through the enclosing upgrade's
     * eventRepository.
     */
    class RenameEventPropertiesProcessor implements EventBulkProcessor {

        @Override
        public void process(List<Event> events) {
            LOG.info("RenameEventPropertiesProcessor, Processing {} events.", events.size());

            // All keys are renamed in memory first; nothing is saved until the second loop.
            for (Event event : events) {
                LOG.debug("Event before processing: {}", event);
                replaceKey(event, "runId", "@runId");
                replaceKey(event, "timestamp", "@createdAt");
                replaceKey(event, "tags", "@tags");
                replaceKey(event, "lastModified", "@testedAt");
                replaceKey(event, "type", "@type");
                replaceKey(event, "testSpecification", "@testSpecification");
                replaceKey(event, "result", "@result");
                replaceKey(event, "duration", "@duration");
                replaceKey(event, "firstError", "@firstError");
                LOG.debug("Event after processing (not saved!): {}", event);
            }

            for (Event e : events) {
                LOG.debug("Persisting event: {}", e);
                // Each event is written back one at a time with its renamed keys.
                eventRepository.updateAndPersist(e);
            }
        }

        public void replaceKey(Event event, String oldKey, String newKey) {
            Object value = event.get(oldKey);
            if (value != null) {
                event.update(newKey, value);
                event.remove(oldKey);
            }
        }
    }

}
