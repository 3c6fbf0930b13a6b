/*
 * Blocks until the cluster reports green health or the timeout passes, and throws a
 * RuntimeException in either failure case. On timeout it first logs the full cluster state and the
 * pending cluster tasks to help diagnose the stall.
 */
package com.torrotro.xltest.elasticsearch;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.Priority;
import org.elasticsearch.common.unit.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticSearchUtil.class);

    /**
     * Waits on all indices for green status, for pending tasks down to LANGUID priority, and for
     * zero relocating shards, all within the timeout; actionGet blocks until the response arrives.
     */
    public static void ensureGreen(final Client client, final TimeValue timeout) {
        final ClusterHealthResponse healthResponse = 
                client
                        .admin()
                        .cluster()
                        .health(
                                Requests.clusterHealthRequest("_all")
                                        .timeout(timeout)
                                        .waitForGreenStatus()
                                        .waitForEvents(Priority.LANGUID)
                                        .waitForRelocatingShards(0))
                        .actionGet();

        if (healthResponse.isTimedOut()) {
            LOG.error("Timeout waiting for green cluster state, cluster state:\n{}\n{}",
                    client.admin().cluster().prepareState().get().getState().prettyPrint(),
                    client.admin().cluster().preparePendingClusterTasks().get().prettyPrint());
            throw new RuntimeException("Timed out waiting for Elasticsearch green state");
        }
        // A response that did not time out but is still not GREEN also fails.
        if (!healthResponse.getStatus().equals(ClusterHealthStatus.GREEN)) {
            LOG.error("Cluster state is {}", healthResponse.getStatus());
            throw new RuntimeException("Elasticsearch cluster state did not become green");
        }
    }
}
