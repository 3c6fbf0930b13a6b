/*
 * Rewrites all "performanceResult" events so that no property key contains a dot; each dot becomes
 * an underscore. Every such event is loaded into memory, the type's mapping is deleted, and the
 * keys of the in-memory copies are rewritten. The "_id" property is also removed from each copy,
 * and the copies are inserted again. The upgrade then polls the count of that type until it equals
 * the number loaded, or it fails. Every refresh also waits up to 120 seconds for the cluster to
 * report green.
 */
package com.torrotro.xltest.upgrade.jcr.v140;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.elasticsearch.ElasticSearchUtil;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.EventRepositoryImpl;

import java.util.List;
import java.util.TreeSet;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReplaceDotsInPerformanceResults extends Upgrade {

    private static final Logger LOG = LoggerFactory.getLogger(ReplaceDotsInPerformanceResults.class);

    private final Client client;
    private final EventRepository eventRepository;

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.4.0#3");
    }

    @Autowired
    public ReplaceDotsInPerformanceResults(Client client, EventRepository eventRepository) {
        this.client = client;
        this.eventRepository = eventRepository;
    }

    /**
     * Refreshes the index and then blocks until the cluster is green, so each later query or count
     * sees a settled index.
     */
    private void refreshIndex() {
        LOG.info("Refreshing index");
        eventRepository.refreshIndex();
        ElasticSearchUtil.ensureGreen(client, TimeValue.timeValueSeconds(120));
    }

    public boolean doUpgrade(final RawRepository repository) throws UpgradeException {

        refreshIndex();

        // The whole result set is held in this list. From the mapping deletion until the insert,
        // this list is the only copy the upgrade holds.
        List<Event> performanceResults = eventRepository.query("@type:performanceResult");
        LOG.info("Found {} performance results to upgrade", performanceResults.size());

        // With no performance results, nothing is deleted or inserted and the upgrade reports
        // success.
        if (!performanceResults.isEmpty()) {
            LOG.debug("Deleting mapping");
            ((EventRepositoryImpl) eventRepository).deleteMapping("performanceResult");
            refreshIndex();

            // Update all performanceResult events that have a key containing a dot to underscore
            performanceResults.stream().forEach(this::changeDotToUnderscore);

            LOG.debug("Re-inserting results");
            // Insert back into same index
            eventRepository.insert(performanceResults);
            refreshIndex();

            long eventsAfterUpgrade = -1;
            // This is at most 100 polls with a 100 ms pause between them, which is roughly 10
            // seconds plus the time the queries take.
            for(int i = 0; i < 100; i++) {
                eventsAfterUpgrade = eventRepository.count(FilterBuilders.termFilter("@type", "performanceResult"));
                // Only an exact match succeeds. For example, 500 loaded and 498 counted keeps
                // polling, and so does 501 counted.
                if (eventsAfterUpgrade == performanceResults.size()) {
                    LOG.info("Done.");
                    return true;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interruption stops the polling at once and fails the upgrade.
                    throw new UpgradeException("Was not able to determine if performanceResults index upgraded properly");
                }
            }

            // Reached when the last poll still differs, for example "Updated 500, found 498".
            throw new UpgradeException( String.format("Was not able to upgrade performance results. Updated %d, found %d in database after upgrade", performanceResults.size(), eventsAfterUpgrade));

        }



        return true;
    }

    private void changeDotToUnderscore(Event event) {
        // loop over the keys and replace dots with underscores
        for (String key : new TreeSet<>(event.getProperties().keySet())) {
            if (key.contains(".")) {
                replaceKey(event, key, key.replace('.','_'));
            }
        }
        event.remove("_id");
    }

    private void replaceKey(Event  event, String oldKey, String newKey) {
        Object value = event.get(oldKey);
        // A key whose value is null is left unchanged and keeps its dot.
        if (value != null) {
            event.update(newKey, value);
         event.remove(oldKey);
        }
    }
}
