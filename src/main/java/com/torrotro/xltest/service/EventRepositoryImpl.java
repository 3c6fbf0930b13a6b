/*
 * Stores and queries `Event` documents in one Elasticsearch index, `xltest`, through the injected
 * `Client`. On Spring initialisation, if that index is missing, it installs a catch-all index
 * template with default mappings, then creates the index with per-event-type mappings read from
 * classpath resources. Writes serialise an event's property map to JSON and index it under the
 * event's type; they wait for the response only when a refresh is requested. Reads build id,
 * query-string or filter queries, sort them by timestamp and turn the hits back into events.
 */
package com.torrotro.xltest.service;

import com.google.common.base.CaseFormat;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Resources;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.repository.TestRunsRepositoryImpl;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryRequestBuilder;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.indices.IndexAlreadyExistsException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class EventRepositoryImpl implements EventRepository, InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(EventRepositoryImpl.class);

    public static final String INDEX_XLTEST = "xltest";

    public static final String ELASTICSEARCH_DEFAULT_INDEX_CONFIGURATION = "elasticsearch/index-defaults.json";

    /**
     * The event types for which `configureIndex` looks for a mapping resource. A type without a
     * resource file is indexed without an explicit mapping.
     */
    public static final List<String> EVENT_TYPES = ImmutableList.of(
            "childFinished",
            "executionStarted",
            "executionFinished",
            "importStarted",
            "childStarted",
            "functionalResult",
            "qualificationComputed",
            "importFinished"
    );

    private static final FieldSortBuilder SORT_TIMESTAMP_ASC;

    private static final FieldSortBuilder SORT_TIMESTAMP_DESC;

    static {
        // `unmappedType("long")` lets the timestamp sort run on indices that have no timestamp
        // mapping, treating the field as a long instead of failing the search.
        SORT_TIMESTAMP_ASC = SortBuilders.fieldSort("timestamp").order(SortOrder.ASC).unmappedType("long");
        SORT_TIMESTAMP_DESC = SortBuilders.fieldSort("timestamp").order(SortOrder.DESC).unmappedType("long");
    }

    private final Client client;

    public EventRepositoryImpl(Client client) {
        this.client = client;
    }

    /**
     * Spring calls this after construction, so the index and template are set up before the bean
     * is used.
     */
    public void afterPropertiesSet() throws Exception {
        configureIndex();
    }

    /**
     * Guava's `Resources.getResource` throws `IllegalArgumentException` for a missing resource;
     * `configureIndex` relies on that to skip event types that have no mapping file.
     */
    public String getResourceAsString(String resourcePath) throws IOException {
        URL url = Resources.getResource(resourcePath);
        return Resources.toString(url, Charsets.UTF_8);
    }

    public void configureIndex() throws InterruptedException, ExecutionException, IOException {
        // First create default template

        // Check if we already have our index xltest
        if(existsXlTestIndex()) return;

        LOG.info("Configuring Elasticsearch indices");

        Settings indexSettings = ImmutableSettings.settingsBuilder()
                .build();
        // The template matches every index name (`*`) at order 0, the lowest priority, so more
        // specific templates can override it.
        PutIndexTemplateRequestBuilder putTemplate = client.admin()
                .indices()
                .preparePutTemplate("default-index-template")
                .setTemplate("*")
                .setOrder(0)
                .setSettings(indexSettings);

        URL url = Resources.getResource(ELASTICSEARCH_DEFAULT_INDEX_CONFIGURATION);
        String cfg = Resources.toString(url, Charsets.UTF_8);
        LOG.debug("Default mappings for indices: {}", cfg);
        // Mappings under `_default_` apply to every type created in indices that match the
        // template.
        putTemplate.addMapping("_default_", cfg);
        putTemplate.execute().actionGet();

        // Now create initial index:
        
        try {
            CreateIndexRequest cir = Requests.createIndexRequest(INDEX_XLTEST);

            for (String eventType : EVENT_TYPES) {
                // For example, `childFinished` becomes `child-finished`, which gives the resource
                // path `elasticsearch/child-finished-mapping.json`.
                String hyphenized = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, eventType);
                String fileName = String.format("elasticsearch/%s-mapping.json", hyphenized);
                try {
                    String mapping = getResourceAsString(fileName);
                    LOG.info("Adding mapping for '{}' from '{}'", eventType, fileName);
                    cir.mapping(eventType, mapping);
                } catch (IllegalArgumentException e) {
                    LOG.debug("No mapping for: {}", eventType);
                }
            }
            // `actionGet` blocks until the index is created or the create request fails.
            client.admin().indices().create(cir).actionGet();
        } catch (IndexAlreadyExistsException e) {
            // Ignore:
            LOG.info("Index '{}' already existed", INDEX_XLTEST);
        }
    }

    @Override
    public Event findById(String id) {
        IdsQueryBuilder b = QueryBuilders.idsQuery().addIds(id);
        SearchResponse response = client.prepareSearch(INDEX_XLTEST).setQuery(b).execute().actionGet();
        SearchHits hits = response.getHits();
        // More than one hit for a single id throws; no hit returns null.
        if (hits.getTotalHits() > 1) {
            throw new IllegalStateException("Multiple events found with the same id " + id);
        }
        if (hits.getTotalHits() == 1) {
            SearchHit hit = hits.getAt(0);
            return parseElasticSearchHit(hit);
        }
        return null;
    }

    @Override
    public void insert(Event event) {
        insert(event, false);
    }

    /**
     * Only the event's property map is serialised, so the event's id, if any, is not sent and
     * Elasticsearch assigns a new one.
     */
    public void insert(Event event, boolean refresh) {
        LOG.trace("insert: event='{}' refresh={}", event, refresh);

        JsonProvider jsonProvider = JsonProviderFactory.createProvider();
        String content = jsonProvider.toJson(event.getProperties());

        insert(event.getType(), content, refresh);
    }

    public void insert(Collection<Event> events) {
        insert(events, false);
    }

    public void insert(Collection<Event> events, boolean refresh) {
        for (Event event : events) {
            insert(event, refresh);
        }
    }

    /**
     * No id is set on the request, so every call adds a new document rather than replacing one.
     */
    private void insert(String type, String json, boolean refresh) {
        IndexRequestBuilder indexRequestBuilder = client.prepareIndex(INDEX_XLTEST, type);
        indexRequestBuilder.setRefresh(refresh);
        ListenableActionFuture<IndexResponse> execute = indexRequestBuilder.setSource(json).execute();
        // Without refresh the future is not awaited, so the call returns before indexing finishes
        // and indexing errors are not raised here.
        waitUntilDone(refresh, execute);
    }

    @Override
    public void update(Event event, boolean refresh) {
        // An id is required because indexing with an existing id replaces that whole document with
        // the new properties rather than merging them.
        Preconditions.checkNotNull(event.getId());
        JsonProvider jsonProvider = JsonProviderFactory.createProvider();
        String content = jsonProvider.toJson(event.getProperties());
        IndexRequestBuilder indexRequestBuilder = client.prepareIndex(INDEX_XLTEST, event.getType());
        indexRequestBuilder.setId(event.getId());
        indexRequestBuilder.setRefresh(refresh);
        ListenableActionFuture<IndexResponse> execute = indexRequestBuilder.setSource(content).execute();
        waitUntilDone(refresh, execute);
    }

    public void update(Event event) {
        update(event, false);
    }

    public void update(Collection<Event> events) {
        update(events, false);
    }

    public void update(Collection<Event> events, boolean refresh) {
        for (Event event : events) {
            update(event, refresh);
        }
    }

    @Override
    public List<Event> query(String query) {
        LOG.trace("query: {}", query);
        QueryStringQueryBuilder b = QueryBuilders.queryStringQuery(query);
        return query(b);
    }

    /**
     * At most 100000 hits are returned, oldest timestamp first. Anything beyond that size is
     * silently left out.
     */
    public List<Event> query(QueryBuilder b) {
        List<Event> all = new ArrayList<Event>();

        SearchResponse response = client.prepareSearch(INDEX_XLTEST).setQuery(b).addSort(SORT_TIMESTAMP_ASC).setFrom(0)
                .setSize(100000).execute().actionGet();
        SearchHits hits = response.getHits();

        for (SearchHit hit : hits) {
            all.add(parseElasticSearchHit(hit));
        }

        return all;
    }

    public List<Event> query(FilterBuilder fb) {
        LOG.debug("query(): {}", fb);
        // The filter is wrapped in a filtered match-all query so that it can reuse the query-based
        // search and delete paths.
        QueryBuilder qb = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), fb);
        return query(qb);
    }

    public ListenableActionFuture<DeleteByQueryResponse> delete(QueryBuilder qb) {
        DeleteByQueryRequestBuilder deleteByQueryRequestBuilder = client.prepareDeleteByQuery(EventRepositoryImpl.INDEX_XLTEST);
        deleteByQueryRequestBuilder.setQuery(qb);
        // Returns the future without waiting, so the caller decides whether to block on the
        // deletion.
        return deleteByQueryRequestBuilder.execute();
    }

    @Override
    public ListenableActionFuture<DeleteByQueryResponse> delete(FilterBuilder fb) {
        QueryBuilder qb = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), fb);
        return delete(qb);
    }

    @Override
    public Event fetchLatest(String query) {
        LOG.trace("fetchLatest: {}", query);
        QueryStringQueryBuilder b = QueryBuilders.queryStringQuery(query);

        SearchHits hits;
        try {
            // Size 1 with the descending timestamp sort returns only the newest matching event.
            SearchResponse response = client.prepareSearch(INDEX_XLTEST).setQuery(b).setSize(1).addSort(SORT_TIMESTAMP_DESC)
                    .execute().actionGet();
            hits = response.getHits();
        }
        catch (SearchPhaseExecutionException e) {
            LOG.warn("Could not execute elasticSearch query", e);
            return null;
        }

        if (hits.getTotalHits() >= 1) {
            String hit = hits.getAt(0).sourceAsString();
            // Built from the hit's source only, so unlike `findById` and `fetchLatestGroupBy` the
            // returned event does not carry the document id.
            return parseElasticSearchJson(hit);
        }

        return null;
    }

    @Override
    public Event fetchLatestGroupBy(QueryBuilder qb) {
        LOG.debug("Query: {}", qb.toString());
        SearchResponse response = client.prepareSearch(INDEX_XLTEST)
                .setQuery(qb)
                .setSize(1)
                .addSort(SORT_TIMESTAMP_DESC).execute().actionGet();
        SearchHits hits = response.getHits();

        // Unlike `fetchLatest`, search failures here are not caught and reach the caller.
        if(hits.getTotalHits() == 0) {
            return null;
        }
        return parseElasticSearchHit(hits.getAt(0));
    }

    @Override
    public Event fetchLatest(String testSpecificationName, String eventType) {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("testSpecification", testSpecificationName);
        // Combines a `type:` term for the event type with a `testSpecification` parameter in the
        // search query built by `TestRunsRepositoryImpl`, and returns the newest match.
        return fetchLatest(TestRunsRepositoryImpl.constructSearchQuery("type:" + eventType, queryParams));
    }

    @Override
    public long countAll() {
        ListenableActionFuture<CountResponse> execute = client.prepareCount(INDEX_XLTEST).setQuery(QueryBuilders.matchAllQuery())
                .execute();
        // Blocks on the count; the `actionGet` that follows then reads the already finished
        // response.
        waitUntilDone(true, execute);
        long count = execute.actionGet().getCount();
        LOG.debug("countAll: {} events in the repository", count);
        return count;
    }

    @Override
    public void refreshIndex() {
        // No index names are given, so every index is refreshed, not only `xltest`, and the call
        // blocks until done.
        client.admin().indices().prepareRefresh().execute().actionGet();
    }

    private Event parseElasticSearchHit(SearchHit hit) {
        return Event.withId(hit.id(), hit.getSource());
    }

    @SuppressWarnings("unchecked")
    private Event parseElasticSearchJson(String hit) {
        if (hit == null) {
            return null;
        }
        Map<String, Object> object = (Map<String, Object>) JsonProviderFactory.createProvider().parse(hit);
        return new Event(object);
    }

    public boolean deleteIndex(boolean block) {
        ActionFuture<DeleteIndexResponse> delete = client.admin().indices().delete(new DeleteIndexRequest(INDEX_XLTEST));
        waitUntilDone(block, delete);
        // `actionGet` blocks here in any case, so passing false only skips the earlier wait and
        // the method still returns after the deletion response.
        return delete.actionGet().isAcknowledged();
    }

    private boolean existsXlTestIndex(){
        return client.admin().indices().exists(new IndicesExistsRequest(INDEX_XLTEST)).actionGet().isExists();
    }

    /**
     * With block false this does nothing, and the request then completes without the caller
     * waiting on it.
     */
    private void waitUntilDone(boolean block, ActionFuture<? extends ActionResponse> execute) {
        if(block) {
            execute.actionGet();
        }
    }
}
