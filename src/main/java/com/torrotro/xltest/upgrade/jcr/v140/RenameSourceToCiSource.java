/*
 * Renames the "source" property to "ciSource" on stored events of four types: importStarted,
 * functionalResult, performanceResult and importFinished. Each type gets its own bulkUpdate pass
 * with a fresh processor. The processor only touches events that have "source", copies the value
 * to "ciSource", drops "source", and persists the event. The index is refreshed before the passes
 * and after them.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class RenameSourceToCiSource extends Upgrade {

    private static final Logger LOG = LoggerFactory.getLogger(RenameSourceToCiSource.class);

    private final EventRepository eventRepository;
    private final int batchSize;

    @Autowired
    public RenameSourceToCiSource(EventRepository eventRepository, @Qualifier("xlt.upgrader.elasticsearch-batch-size") int batchSize) {
        this.eventRepository = eventRepository;
        this.batchSize = batchSize;
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.4.0#2");
    }

    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        eventRepository.refreshIndex();
        try {
            // The passes run in sequence. If one pass throws, the later types are not processed,
            // but events persisted by earlier passes stay renamed.
            eventRepository.bulkUpdate("@type:importStarted", batchSize, new RenameSourceToCiSourceProcessor());
            eventRepository.bulkUpdate("@type:functionalResult", batchSize, new RenameSourceToCiSourceProcessor());
            eventRepository.bulkUpdate("@type:performanceResult", batchSize, new RenameSourceToCiSourceProcessor());
            eventRepository.bulkUpdate("@type:importFinished", batchSize, new RenameSourceToCiSourceProcessor());
        } catch (Exception e) {
            throw new UpgradeException("Unable to perform upgrade", e);
        }
        eventRepository.refreshIndex();

        return true;
    }

    class RenameSourceToCiSourceProcessor implements EventBulkProcessor {

        @Override
        public void process(final List<Event> events) {
            LOG.debug("RenameSourceToCiSourceProcessor, Processing {} events.", events.size());
            // Events without "source" are filtered out, so they are never rewritten.
            events.stream()
                    .filter(event -> event.hasProperty("source"))
                    .forEach(this::renameSourceToCiSource);
        }

        private void renameSourceToCiSource(Event event) {
            replaceKey(event, "source", "ciSource");
            // The event is persisted even when replaceKey changed nothing because "source" held
            // null.
            eventRepository.updateAndPersist(event);
        }

        public void replaceKey(Event event, String oldKey, String newKey) {
            // The new key is written before the old one is removed. A null value leaves the event
            // as it is, with "source" still in place.
            Object value = event.get(oldKey);
            if (value != null) {
                event.update(newKey, value);
                event.remove(oldKey);
            }
        }
    }
}
