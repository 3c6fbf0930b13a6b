/*
 * Moves qualification results from Elasticsearch events into the JCR test specifications and
 * deletes each moved event. doUpgrade queries all qualificationComputed events, builds a
 * name-to-id map of test specifications, converts each event with transform and stores it under
 * its specification. Deletes are sent asynchronously while the loop runs and are all awaited
 * before the upgrade reports success. Events whose specification name is not found are skipped and
 * never deleted, so they stay in Elasticsearch.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoveQualificationsToJcrUpgrade extends Upgrade {
    private static final Logger LOG = LoggerFactory.getLogger(MoveQualificationsToJcrUpgrade.class);

    private static final String QUALIFICATION = "qualification";

    private static final String QUALIFICATION_FAILURE_REASON = "failureReason";

    public static final String QUALIFICATION_COMPUTED = "qualificationComputed";

    private final EventRepository eventRepository;

    private final TestSpecificationRepository testSpecificationRepository;

    @Autowired
    public MoveQualificationsToJcrUpgrade(EventRepository eventRepository, TestSpecificationRepository testSpecificationRepository) {
        this.eventRepository = eventRepository;
        this.testSpecificationRepository = testSpecificationRepository;
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#4");
    }

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        // Matches every document whose @type field equals qualificationComputed.
        FilteredQueryBuilder queryBuilder = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), FilterBuilders.termFilter("@type", QUALIFICATION_COMPUTED));

        List<Event> qualificationEvents = eventRepository.query(queryBuilder);
        int total = qualificationEvents.size();
        LOG.info("Migrating {} qualification results from Elasticsearch to JCR", total);

        List<BaseTestSpecification> specs = testSpecificationRepository.getAll();
        LOG.info("Caching {} test specification IDs", specs.size());

        // Events carry the specification name rather than its id, so the lookup is keyed by name;
        // if two specifications share a name, the one listed later wins.
        HashMap<String, String> cache = new HashMap<>(specs.size());
        for (BaseTestSpecification s : specs) {
            cache.put(s.getName(), s.getId());
        }
        // Dropping the reference lets the specification list be garbage collected during the long
        // loop, since only the map is needed from here on.
        specs = null;
        LOG.trace("Built cache");

        List<ListenableActionFuture<DeleteResponse>> deleteResponses = new ArrayList<>();
        long processed = 0;
        for (Event event : qualificationEvents) {
            processed++;
            // Example: with 4000 events, the 1000th gives 1000 * 100 / 4001 = 24, printed as 24%.
            int percentage = (int) (processed * 100 / (total + 1));
            // Progress is logged only on every thousandth event to keep the log short.
            if (processed % 1000 == 0) {
                LOG.info("Processing {}/{} (at {}%)", processed, total, percentage);
            }

            QualificationResult qualificationResult = transform(event);

            String testSpecName = event.getTestSpecificationName();
            String testSpecId = cache.get(testSpecName);
            if (testSpecId == null) {
                LOG.warn("QualificationEvent {} refers to test specification with id {}. This specification is not know in the JCR. Not importing", event, testSpecName);
                continue;
            }

            // The id joins specification id and run id, e.g. spec "Specs/S1" and run "r7" give
            // "Specs/S1/r7".
            qualificationResult.setId(testSpecId + "/" + event.getTestRunId());

            if (LOG.isTraceEnabled()) {
                LOG.trace("Inserting qualification result with ID={}", qualificationResult.getId());
            }
            testSpecificationRepository.addQualificationResult(qualificationResult);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Inserted qualification");
            }

            // The delete is only issued after the result is stored, so a failure in
            // addQualificationResult leaves the event in Elasticsearch.
            ListenableActionFuture<DeleteResponse> delete = eventRepository.delete(QUALIFICATION_COMPUTED, event.getId());
            deleteResponses.add(delete);
        }

        // wait for all deletes to complete
        for (ListenableActionFuture<DeleteResponse> response : deleteResponses) {
            // actionGet blocks until the delete finishes and throws if it failed, so doUpgrade
            // only returns true once every delete has completed.
            response.actionGet();
        }

        return true;
    }

    /**
     * Builds the result without an id; doUpgrade sets the id once the specification is resolved.
     */
    private QualificationResult transform(Event event) {
        QualificationResult qualificationResult = new QualificationResult();
        qualificationResult.setTime(event.getTimestampAsDate());
        // The qualification field is unboxed, so it must hold a Boolean; true gives PASSED and
        // false gives FAILED.
        if ((Boolean) event.get(QUALIFICATION)) {
            qualificationResult.setResult(QualificationResult.Result.PASSED);
        } else {
            qualificationResult.setResult(QualificationResult.Result.FAILED);
        }
        String failureReason = (String) event.get(QUALIFICATION_FAILURE_REASON);
        if (failureReason != null) {
            qualificationResult.addFailureReason(failureReason);
        }
        return qualificationResult;
    }
}
