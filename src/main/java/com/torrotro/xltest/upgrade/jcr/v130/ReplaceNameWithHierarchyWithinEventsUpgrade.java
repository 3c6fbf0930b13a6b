package com.torrotro.xltest.upgrade.jcr.v130;

import com.google.common.base.Splitter;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.service.EventBulkProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * Replaces the "name" attribute of events with an elasticsearch array ("@hierarchy").
 * The "name" property separated a functionalTest into its business components, separated by a ";".
 * This upgrade changes this to "@hierarchy", which means "tests;fitnesse;Account;withdrawAmount" (name) evaluates to ["tests","fitnesse","Account","withdrawAmount"].
 */
public class ReplaceNameWithHierarchyWithinEventsUpgrade extends Upgrade {

    private static final Logger LOG = LoggerFactory.getLogger(ReplaceNameWithHierarchyWithinEventsUpgrade.class);
    private final EventRepository eventRepository;
    private final DashboardRepository dashboardRepository;
    private final int batchSize;

    @Autowired
    public ReplaceNameWithHierarchyWithinEventsUpgrade(EventRepository eventRepository, DashboardRepository dashboardRepository, @Qualifier("xlt.upgrader.elasticsearch-batch-size") int batchSize) {
        this.eventRepository = eventRepository;
        this.dashboardRepository = dashboardRepository;
        this.batchSize = batchSize;
    }

    @Override
    public Version upgradeVersion() {
        // Upgrades are ordered by this version string; this step belongs to 1.3.0, build 6.
        return Version.valueOf("xl-testview", "1.3.0#6");
    }

    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        // Refresh first so the bulk update sees every event written before the upgrade started.
        eventRepository.refreshIndex();
        try {

            // First, update the mapping so we can save to the "@hierarchy" attribute
            Map<String, Object> properties = Event.props(
                "type", "string",
                "index", "not_analyzed",
                "include_in_all", true
            );
            // The mapping must exist before the bulk update, otherwise "@hierarchy" is stored
            // without the not_analyzed string type.
            eventRepository.updateMapping("functionalResult", "@hierarchy", properties);

            // second, update all events that match the "@type:functionalResult" filter in "batchSize" chunks...
            eventRepository.bulkUpdate("@type:functionalResult", batchSize, new ExtractNameIntoHierarchyProcessor());

            // Third, we have to update the dashboard jcr based objects
            List<Dashboard> dashboards = dashboardRepository.getAll();

            // getAll may return shallow dashboards, so each one is reloaded by id to get its tiles
            // before they are changed.
            for (Dashboard dashboard : dashboards) {
                Dashboard fullDashboard = dashboardRepository.getById(dashboard.getId());
                for (DashboardTile dashboardTile : fullDashboard.getDashboardTiles()) {
                    dashboardTile.setDrillDownPrefix(updateDrillDownPrefix(dashboardTile.getDrillDownPrefix()));
                }
                // save the new drillDownPrefixes
                dashboardRepository.update(fullDashboard.getId(), fullDashboard);
            }
        } catch(Exception e) {
            // Any failure in the mapping, the event batches or the dashboards aborts the whole
            // upgrade; batches already persisted stay as they are.
            throw new UpgradeException("Unable to perform upgrade", e);
        }
        // Refresh again so later upgrades and queries see the rewritten events.
        eventRepository.refreshIndex();
        return true;
    }

    /**
     * Keeps drill-down prefixes in line with the split hierarchy: null stays null, empty stays
     * empty, and "tests;fitnesse;" becomes "tests;fitnesse". Only one trailing ";" is removed.
     */
    private String updateDrillDownPrefix(String originalDrillDownPrefix) {
        if (originalDrillDownPrefix == null) {
            return null;
        }
        if (StringUtils.isEmpty(originalDrillDownPrefix)) {
            return "";
        }
        // Remove ";" suffix (which would add an extra empty entry to the hierarchy..
        if (originalDrillDownPrefix.endsWith(";")) {
            return originalDrillDownPrefix.substring(0, originalDrillDownPrefix.length() - 1);
        }
        return originalDrillDownPrefix;
    }

    /**
     * Splitter keeps empty pieces, so "a;;b" gives ["a","","b"] and "a;" gives ["a",""].
     */
    private static List<String> extractHierarchy(String eventName, char separator) {
        return Splitter.on(separator).splitToList(eventName);
    }

    /**
     * Runs once per batch; events with an existing hierarchy keep it, but "name" is removed from
     * every event either way.
     */
    class ExtractNameIntoHierarchyProcessor implements EventBulkProcessor {
        /**
         * Transforms the event "name" into an elastic array attribute "@hierarchy" and removes "name"
         *
         * @param events the events that are delivered to be processed
         */
        @Override
        public void process(final List<Event> events) {
            LOG.debug("ExtractNameIntoHierarchyProcessor, Processing {} events.", events.size());

            for (Event event : events) {
                LOG.debug("Event before processing: {}", event);
                String eventName = (String) event.get("name");
                // A non-empty hierarchy means the event was already converted, so running this
                // twice does not overwrite it. An empty name yields no hierarchy.
                if (event.getHierarchy().isEmpty() && !StringUtils.isEmpty(eventName)) {
                    // store a mutable copy of the split name
                    event.update("@hierarchy", new ArrayList<Object>(extractHierarchy(eventName, ';')));
                }
                event.remove("name");
                LOG.debug("Event after processing (not saved!): {}", event);

            }
            // Persisting happens only after the whole batch has been transformed, so a failure
            // during transformation leaves the batch unwritten.
            for (Event e : events) {
                LOG.debug("Persisting event: {}", e);
                eventRepository.updateAndPersist(e);
            }
        }
    }
}
