/*
 * Spring factory bean that starts an embedded Elasticsearch node and supplies that node's client
 * as a singleton Client. Setters fill the fields, and afterPropertiesSet then reads them into node
 * settings, builds the node and takes its client. getObject returns that client, and destroy
 * closes the node. The setters must therefore run before afterPropertiesSet, because later changes
 * have no effect on the running node.
 */
package com.torrotro.xltest.elasticsearch;

import com.google.common.base.Strings;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class ElasticSearchClientFactoryBean implements InitializingBean, DisposableBean, FactoryBean<Client> {
    private static final Logger LOG = LoggerFactory.getLogger(ElasticSearchClientFactoryBean.class);

    private String clusterName = "elasticsearch_xltest";
    private String nodeName = "XL TestView";
    private int numberOfShards = 1;
    /**
     * Fixed at zero with no setter, so every index is created without replicas.
     */
    private final int numberOfReplicas = 0;
    private String host = "127.0.0.1";
    /**
     * Passed as http.port; Elasticsearch accepts a range and binds the first free port in it.
     */
    private String portRange = "9200-9300";
    private String pathData = ".";
    /**
     * Empty means path.repo is left unset.
     */
    private String snapshotLocation = "";
    private boolean httpEnabled = false;
    private boolean inMemory = false;

    private Client client;
    private Node node;

    /**
     * Closes the node only if it was started and is still open; the client taken from it is not
     * closed separately.
     */
    public void destroy() throws Exception {
        if (node != null && !node.isClosed()) {
            LOG.info("Closing ElasticSearch node");
            node.close();
        }
    }

    public void afterPropertiesSet() throws Exception  {
        LOG.info("Starting up ElasticSearch");
        // This builder only supplies a settings object. The node itself is built from a second
        // NodeBuilder once all settings are in place.
        final ImmutableSettings.Builder nodeSettings = NodeBuilder.nodeBuilder().settings();
        nodeSettings.put("network.host", host);
        nodeSettings.put("http.port", portRange);

        nodeSettings.put("cluster.name", clusterName);
        // Disables the disk-usage threshold, so shard allocation does not depend on free disk
        // space.
        nodeSettings.put("cluster.routing.allocation.disk.threshold_enabled", false);

        nodeSettings.put("index.number_of_shards", numberOfShards);
        nodeSettings.put("index.number_of_replicas", numberOfReplicas);

        // With inMemory set, indices use the memory store and nothing they hold is kept under
        // path.data.
        if (inMemory) {
            LOG.warn("Running ElasticSearch in memory DO NOT USE IN PRODUCTION");
            nodeSettings.put("index.store.type", "memory");
        }

        // node.local plus disabled multicast keep this node from discovering or joining other
        // nodes over the network.
        nodeSettings.put("node.local", true);
        nodeSettings.put("discovery.zen.ping.multicast.enabled", false);
        nodeSettings.put("node.name", nodeName);
        nodeSettings.put("path.data", pathData);
        // isNullOrEmpty also covers a null passed to setSnapshotLocation.
        if (!Strings.isNullOrEmpty(snapshotLocation)) {
            nodeSettings.put("path.repo", snapshotLocation);
        }

        nodeSettings.put("http.enabled", httpEnabled);
        // node() builds and starts the node; the client used by getObject comes from it.
        node = NodeBuilder.nodeBuilder().settings(nodeSettings.build()).node();
        client = node.client();

        LOG.info("Started up ElasticSearch");
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setNumberOfShards(int numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    public void setPathData(String pathData) {
        this.pathData = pathData;
    }

    public void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    public void setInMemory(final boolean inMemory) {
        this.inMemory = inMemory;
    }

    public void setPortRange(final String portRange) {
        this.portRange = portRange;
    }

    public void setSnapshotLocation(String snapshotLocation) {
        this.snapshotLocation = snapshotLocation;
    }

    /**
     * Returns null if afterPropertiesSet has not run yet.
     */
    @Override
    public Client getObject() throws Exception {
        return client;
    }

    public Class<?> getObjectType() {
        return Client.class;
    }

    public boolean isSingleton() {
        return true;
    }
}
