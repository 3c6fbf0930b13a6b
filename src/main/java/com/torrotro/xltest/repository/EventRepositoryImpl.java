/*
 * Stores, reads, counts and deletes Event documents in the Elasticsearch index "xltest" through an
 * injected Client. On Spring startup, afterPropertiesSet calls configureIndex. If the index does
 * not exist yet, configureIndex installs a catch-all index template and creates the index with
 * per-type mappings loaded from classpath resources. Writes serialize each event's property map to
 * JSON and send single, bulk or scroll-driven requests. The per-call refresh flag, combined with
 * the constructor's refreshAfterWrite, decides whether the index is refreshed; the per-call flag
 * alone decides whether the caller blocks. Reads turn each search hit back into an Event and store
 * the hit's id under "_id".
 */
package com.torrotro.xltest.repository;

import com.google.common.base.CaseFormat;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Resources;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.EventValidator;
import com.torrotro.xltest.service.EventBulkProcessor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequestBuilder;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryRequestBuilder;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.indices.IndexAlreadyExistsException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implements InitializingBean so that a Spring container calls afterPropertiesSet once the bean is
 * constructed, which sets up the index before the repository is used.
 */
public class EventRepositoryImpl implements EventRepository, InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(EventRepositoryImpl.class);

    /**
     * Name of the index that every document read, write, count and delete in this class targets.
     */
    public static final String INDEX_XLTEST = "xltest";

    public static final String ELASTICSEARCH_DEFAULT_INDEX_CONFIGURATION = "elasticsearch/index-defaults.json";
    /**
     * Document types for which configureIndex looks for an optional mapping file on the classpath.
     */
    public static final List<String> EVENT_TYPES = ImmutableList.of("childFinished",
        "executionStarted",
        "executionFinished",
        "importStarted",
        "childStarted",
        "functionalResult",
        "importFinished");

    private static final FieldSortBuilder SORT_TIMESTAMP_ASC = SortBuilders.fieldSort("@createdAt")
        .order(SortOrder.ASC).unmappedType("long");
    private static final FieldSortBuilder SORT_TIMESTAMP_DESC = SortBuilders.fieldSort("@createdAt")
        .order(SortOrder.DESC).unmappedType("long");

    private final Client client;
    /**
     * Widens refresh: it is ORed into the refresh flag of single-document inserts and updates and
     * of insert(Collection, ...). The bulkUpdate(Collection, boolean) path uses only the caller's
     * flag. It never makes a call block; blocking follows the caller's flag only.
     */
    private final boolean refreshAfterWrite;


    public EventRepositoryImpl(Client client, boolean refreshAfterWrite) {
        this.client = client;
        this.refreshAfterWrite = refreshAfterWrite;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs index setup before the bean is handed out, so the template and mappings exist
        // before the first write.
        configureIndex();
    }

    /**
     * Guava's Resources.getResource throws IllegalArgumentException when the resource is not on
     * the classpath; configureIndex relies on that exception to skip types without a mapping file.
     */
    public String getResourceAsString(String resourcePath) throws IOException {
        URL url = Resources.getResource(resourcePath);
        return Resources.toString(url, Charsets.UTF_8);
    }

    /**
     * Does nothing when "xltest" already exists, so the template and type mappings are only
     * installed against a cluster that lacks the index. If another process creates the index
     * between the existence check and the create call, the create fails with
     * IndexAlreadyExistsException, which is caught below.
     */
    public void configureIndex() throws InterruptedException, ExecutionException, IOException {
        if (existsXlTestIndex()) {
            return;
        }

        LOG.info("Configuring Elasticsearch indices");

        // No custom settings; the template contributes only the default mapping below.
        Settings indexSettings = ImmutableSettings.settingsBuilder()
                .build();

        // The pattern "*" matches every index name, and order 0 lets any template with a higher
        // order override this one. The template must be stored before the index is created below,
        // because templates are applied only when an index is created.
        PutIndexTemplateRequestBuilder putTemplate = client.admin().indices()
                .preparePutTemplate("default-index-template")
                .setTemplate("*")
                .setOrder(0)
                .setSettings(indexSettings);

        URL url = Resources.getResource(ELASTICSEARCH_DEFAULT_INDEX_CONFIGURATION);
        String cfg = Resources.toString(url, Charsets.UTF_8);
        LOG.debug("Default mappings for indices: {}", cfg);
        // The "_default_" mapping is the base that every type mapping in matching indices starts
        // from.
        putTemplate.addMapping("_default_", cfg);

        ListenableActionFuture<PutIndexTemplateResponse> execute = putTemplate.execute();
        execute.addListener(new LoggingActionListener<PutIndexTemplateResponse>());
        // Blocks until the template is stored. A failure is rethrown here, so the index is never
        // created without its template.
        execute.actionGet();


        try {
            CreateIndexRequest cir = Requests.createIndexRequest(INDEX_XLTEST);
            for (String eventType : EVENT_TYPES) {
                // Turns camel case into hyphenated lower case, e.g. "childFinished" becomes
                // "child-finished", giving the resource
                // "elasticsearch/child-finished-mapping.json".
                String hyphenized = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, eventType);
                String fileName = String.format("elasticsearch/%s-mapping.json", hyphenized);
                try {
                    String mapping = getResourceAsString(fileName);
                    LOG.info("Adding mapping for '{}' from '{}'", eventType, fileName);
                    cir.mapping(eventType, mapping);
                } catch (IllegalArgumentException e) {
                    LOG.debug("No mapping for: {}", eventType);
                    // no mapping is ok, dynamic mapping will be added by elastic search
                }
            }

            // Blocks until the index exists with all mappings collected above.
            client.admin().indices().create(cir).actionGet();
        } catch (IndexAlreadyExistsException e) {
            LOG.info("Index '{}' already existed", INDEX_XLTEST);
        }
    }

    /**
     * An ids query on the single id. More than one hit throws IllegalStateException, no hit
     * returns null, and exactly one hit is parsed into an Event.
     */
    public Event findById(String id) {
        IdsQueryBuilder b = QueryBuilders.idsQuery().addIds(id);
        SearchResponse response = client.prepareSearch(INDEX_XLTEST).setQuery(b).execute().actionGet();
        SearchHits hits = response.getHits();
        if (hits.getTotalHits() > 1) {
            throw new IllegalStateException("Multiple events found with the same id " + id);
        }
        if (hits.getTotalHits() == 1) {
            SearchHit hit = hits.getAt(0);
            return parseElasticSearchHit(hit);
        }
        return null;
    }

    public void bulkInsert(Collection<Event> events, boolean refresh) {
        // Returns early so that no bulk request without actions is sent.
        if (events.isEmpty()) {
            return;
        }

        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
        bulkRequestBuilder.setRefresh(refresh);

        for (Event event : events) {
            String json = createJsonForEvent(event);
            // No id is set, so Elasticsearch generates one per document. The document type comes
            // from event.getType().
            bulkRequestBuilder.add(new IndexRequest(INDEX_XLTEST, event.getType()).source(json));
        }

        ListenableActionFuture<BulkResponse> execute = bulkRequestBuilder.execute();

        // Blocks only when refresh is true. Otherwise the method returns while the bulk request is
        // still running, and failures only reach the log through the listener.
        waitUntilDone(refresh, execute);
    }

    public void bulkUpdate(Collection<Event> events, boolean refresh) {
        if (events.isEmpty()) {
            return;
        }

        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
        bulkRequestBuilder.setRefresh(refresh);

        for (Event event : events) {
            String json = createJsonForEvent(event);
            // An update request with doc() merges the given fields into the existing document with
            // that id rather than replacing it, so each event needs its id.
            bulkRequestBuilder.add(new UpdateRequest(INDEX_XLTEST, event.getType(), event.getId()).doc(json));
        }

        ListenableActionFuture<BulkResponse> execute = bulkRequestBuilder.execute();

        waitUntilDone(refresh, execute);
    }

    /**
     * Streams every matching event to eventBulkProcessor in pages. A null or empty query sets no
     * query, so all documents in the index match.
     */
    public void bulkUpdate(final String query, int size, EventBulkProcessor eventBulkProcessor) {

        // A SCAN search returns no hits in its first response, only a scroll id; hence the loop
        // fetches a scroll page before processing anything. With SCAN, size applies per shard.
        // Each scroll call keeps the context alive for one more minute.
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(INDEX_XLTEST)
            .setSearchType(SearchType.SCAN)
            .setScroll(TimeValue.timeValueMinutes(1))
            .setFrom(0)
            .setSize(size);

        if (!Strings.isNullOrEmpty(query)) {
            QueryStringQueryBuilder queryStringQueryBuilder = QueryBuilders.queryStringQuery(query);
            searchRequestBuilder.setQuery(queryStringQueryBuilder);
        }
        SearchResponse response = searchRequestBuilder
            .execute().actionGet();

        long processed = 0;
        long total = 0;
        int bulkSize = 0;
        do {
            response = client.prepareSearchScroll(response.getScrollId())
                .setScroll(TimeValue.timeValueMinutes(1)).execute().actionGet();
            SearchHits hits = response.getHits();

            List<Event> all = new ArrayList<Event>();
            for (SearchHit hit : hits) {
                all.add(parseElasticSearchHit(hit));
            }

            // The processor is also called once with the final empty page before the loop stops.
            eventBulkProcessor.process(all);

            bulkSize = all.size();
            processed += bulkSize;
            total = hits.getTotalHits();
            // Adding 1 to total avoids division by zero when nothing matches. For example, 50
            // processed of 99 gives 5000 / 100 = 50%, and 100 of 100 gives 10000 / 101 = 99%, so
            // the log never shows 100%.
            int percentage = (int) (processed * 100 / (total + 1));
            if (Strings.isNullOrEmpty(query)) {
                LOG.info("bulkUpdate without query is processing {} of {} (at {}%) results with processor {}", processed, hits.totalHits(), percentage, eventBulkProcessor.getClass().getSimpleName());
            } else {
                LOG.info("bulkUpdate with query [{}] is processing {} of {} (at {}%) results with processor {}", query, processed, hits.totalHits(), percentage, eventBulkProcessor.getClass().getSimpleName());
            }


        } while (bulkSize != 0);
    }


    @Override
    public void insert(Event event) {
        // Neither refreshes nor blocks unless refreshAfterWrite forces a refresh.
        insert(event, false);
    }

    @Override
    public void insert(Event event, boolean refresh) {
        // The index type is read from the event's "@type" property, not from getType().
        insertWithTypeField("@type", event, refresh);
    }

    @Override
    public void insertWithTypeField(String eventTypeField, Event event, boolean refresh) {
        LOG.trace("insert: event='{}' refresh={}", event, refresh);
        String content = createJsonForEvent(event);

        // The property value is cast to String, so a non-string type value fails with
        // ClassCastException before anything is sent.
        insert(((String) event.get(eventTypeField)), content, refresh);
    }

    @Override
    public void insert(Collection<Event> events) {
        bulkInsert(events, refreshAfterWrite);
    }

    @Override
    public void insert(Collection<Event> events, boolean refresh) {
        bulkInsert(events, refresh || refreshAfterWrite);
    }

    @Override
    public void insertRun(final List<Event> events) {
        // Validation runs on the whole list before the bulk write is sent.
        EventValidator.validateRun(events);
        insert(events);
    }

    /**
     * Indexes without an id, so Elasticsearch generates one. Refresh uses the widened flag, but
     * blocking follows only the caller's refresh.
     */
    private void insert(String type, String json, boolean refresh) {
        IndexRequestBuilder indexRequestBuilder = client.prepareIndex(INDEX_XLTEST, type);
        indexRequestBuilder.setRefresh(refresh || refreshAfterWrite);
        ListenableActionFuture<IndexResponse> execute = indexRequestBuilder.setSource(json).execute();
        waitUntilDone(refresh, execute);
    }


    @Override
    public void update(Event event, boolean refresh) {
        // An event without an id fails here with NullPointerException, before anything is sent.
        Preconditions.checkNotNull(event.getId());
        String content = createJsonForEvent(event);
        // Indexing with an existing id replaces the whole stored document. This differs from
        // bulkUpdate, which merges fields into it.
        IndexRequestBuilder indexRequestBuilder = client.prepareIndex(INDEX_XLTEST, event.getType());
        indexRequestBuilder.setId(event.getId());
        indexRequestBuilder.setRefresh(refresh || refreshAfterWrite);
        ListenableActionFuture<IndexResponse> execute = indexRequestBuilder.setSource(content).execute();
        waitUntilDone(refresh, execute);
    }

    /**
     * The difference with {@link #update(Event, boolean)} is that this one always waits for the update to complete
     */
    public void updateAndPersist(Event event) {
        // Refresh comes only from refreshAfterWrite. actionGet rethrows any failure to the caller,
        // unlike update, which may only log it.
        Preconditions.checkNotNull(event.getId());
        String content = createJsonForEvent(event);
        IndexRequestBuilder indexRequestBuilder = client.prepareIndex(INDEX_XLTEST, event.getType());
        indexRequestBuilder.setId(event.getId());
        indexRequestBuilder.setRefresh(refreshAfterWrite);
        ListenableActionFuture<IndexResponse> execute = indexRequestBuilder.setSource(content).execute();
        execute.addListener(new LoggingActionListener<IndexResponse>());
        execute.actionGet();
    }

    @Override
    public void update(Event event) {
        update(event, false);
    }

    @Override
    public void update(Collection<Event> events) {
        update(events, false);
    }

    @Override
    public void update(Collection<Event> events, boolean refresh) {
        // Goes through bulkUpdate, so each event's fields are merged into its stored document
        // rather than replacing it.
        bulkUpdate(events, refresh);
    }

    @Override
    public List<Event> query(String query) {
        LOG.trace("query: {}", query);
        // The string is parsed with Lucene query-string syntax.
        QueryStringQueryBuilder b = QueryBuilders.queryStringQuery(query);
        return query(b);
    }

    @Override
    public List<Event> query(final QueryBuilder b) {
        // Defaults to oldest-first by "@createdAt" and returns at most 100000 hits; further
        // matches are not returned.
        return query(b, SORT_TIMESTAMP_ASC, 100000);
    }

    @Override
    public List<Event> query(FilterBuilder fb) {
        LOG.trace("query(): {}", fb);
        // Wraps the filter around match_all, so documents are selected by the filter alone.
        QueryBuilder qb = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), fb);
        return query(qb);
    }

    @Override
    public List<Event> query(FilterBuilder filterBuilder, SortBuilder sortBuilder, int size) {
        return query(filterBuilder, sortBuilder, 0, size);
    }

    @Override
    public List<Event> query(FilterBuilder filterBuilder, SortBuilder sortBuilder, int from, int size) {
        LOG.trace("query(): filter={}, sort={} size={}", filterBuilder, sortBuilder, size);
        final QueryBuilder queryBuilder = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filterBuilder);
        return query(queryBuilder, sortBuilder, from, size);
    }

    @Override
    public List<Event> query(final QueryBuilder queryBuilder, final SortBuilder sortBuilder, int size) {
        return query(queryBuilder, sortBuilder, 0, size);
    }

    /**
     * Every other query overload ends here. It runs one search page from 'from' with at most
     * 'size' hits and blocks for the response, rethrowing any failure.
     */
    @Override
    public List<Event> query(final QueryBuilder queryBuilder, final SortBuilder sortBuilder, int from, int size) {
        List<Event> all = new ArrayList<Event>();
        ListenableActionFuture<SearchResponse> execute = client.prepareSearch(INDEX_XLTEST)
                .setQuery(queryBuilder)
                .addSort(sortBuilder)
                .setFrom(from)
                .setSize(size)
                .execute();
        execute.addListener(new LoggingActionListener<SearchResponse>());
        SearchResponse response = execute.actionGet();
        SearchHits hits = response.getHits();
        for (SearchHit hit : hits) {
            all.add(parseElasticSearchHit(hit));
        }
        return all;
    }

    @Override
    public ListenableActionFuture<DeleteByQueryResponse> delete(QueryBuilder qb) {
        DeleteByQueryRequestBuilder deleteByQueryRequestBuilder = client.prepareDeleteByQuery(INDEX_XLTEST);
        deleteByQueryRequestBuilder.setQuery(qb);
        ListenableActionFuture<DeleteByQueryResponse> future = deleteByQueryRequestBuilder.execute();
        future.addListener(new LoggingActionListener<DeleteByQueryResponse>());
        return future;
    }

    @Override
    public ListenableActionFuture<DeleteByQueryResponse> delete(FilterBuilder fb) {
        QueryBuilder qb = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), fb);
        return delete(qb);
    }

    @Override
    public Event fetchLatest(FilterBuilder b) {
        try {
            final SearchResponse response = client.prepareSearch(INDEX_XLTEST)
                    .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), b))
                    .setSize(1)
                    .addSort(SORT_TIMESTAMP_DESC)
                    .execute().actionGet();
            final SearchHits hits = response.getHits();
            if (hits.getTotalHits() >= 1) {
                return parseElasticSearchHit(hits.getAt(0));
            }
        } catch (SearchPhaseExecutionException e) {
            LOG.warn("Could not execute elasticSearch query", e);
        }
        return null;
    }

    @Override
    public Event fetchLatest(String testSpecificationName, String eventType) {
        return fetchLatest(FilterBuilders.andFilter(
                FilterBuilders.termFilter("@type", eventType),
                FilterBuilders.termFilter("@testSpecification", testSpecificationName)
        ));
    }


    @Override
    public long countAll() {
        ListenableActionFuture<CountResponse> execute = client.prepareCount(EventRepositoryImpl.INDEX_XLTEST)
                .setQuery(QueryBuilders.matchAllQuery())
                .execute();

        // Blocks and attaches the logging listener. The following actionGet then returns the
        // completed response.
        waitUntilDone(true, execute);

        long count = execute.actionGet().getCount();

        LOG.trace("countAll: {} events in the repository", count);
        return count;
    }

    @Override
    public long count(FilterBuilder fb) {
        CountRequestBuilder countRequestBuilder = client.prepareCount(EventRepositoryImpl.INDEX_XLTEST)
                .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), fb));

        LOG.trace("countRequestBuilder: {}", countRequestBuilder.toString());

        ListenableActionFuture<CountResponse> execute = countRequestBuilder.execute();

        execute.addListener(new LoggingActionListener<CountResponse>());

        return execute.actionGet().getCount();
    }

    /**
     * A null or empty type or id is rejected with IllegalArgumentException before any request is
     * sent. Returns without waiting for the delete.
     */
    @Override
    public ListenableActionFuture<DeleteResponse> delete(String type, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "Type is required");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "Id is required");
        DeleteRequestBuilder deleteRequestBuilder = client.prepareDelete(INDEX_XLTEST, type, id);
        ListenableActionFuture<DeleteResponse> execute = deleteRequestBuilder.execute();
        execute.addListener(new LoggingActionListener<DeleteResponse>());
        return execute;
    }

    @Override
    public void refreshIndex() {
        // With no index names given, the refresh covers all indices. It makes documents written
        // without refresh visible to searches and counts.
        client.admin().indices().prepareRefresh().execute().actionGet();
    }

    @Override
    public void updateMapping(String documentType, String propertyName, Map<String, Object> properties) {
        LOG.info("updateMapping: type={} property={} properties={}", documentType, propertyName, properties);
        PutMappingRequestBuilder putMappingRequestBuilder = client.admin().indices().preparePutMapping(INDEX_XLTEST);
        try {
            XContentBuilder mappingBuilder = XContentFactory.jsonBuilder()
                    .startObject()
                    .startObject(documentType)
                    .startObject("properties")
                    .startObject(propertyName);
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                mappingBuilder.field(entry.getKey(), entry.getValue());
            }
            mappingBuilder.endObject()
                    .endObject()
                    .endObject()
                    .endObject();

            ListenableActionFuture<PutMappingResponse> execute = putMappingRequestBuilder
                    .setIgnoreConflicts(false)
                    .setType(documentType)
                    .setSource(mappingBuilder).execute();

            execute.addListener(new LoggingActionListener<PutMappingResponse>());

            PutMappingResponse putMappingResponse = execute.actionGet();

            LOG.info("UpdateMapping acknowledged={}", putMappingResponse.isAcknowledged());
        } catch (IOException e) {
            // IOException from the JSON builder is wrapped so that callers need not declare it.
            throw new RuntimeException("Failed to update mapping", e);
        }
    }

    /**
     * Removes the mapping of one document type from "xltest" and blocks until the cluster
     * responds.
     */
    public void deleteMapping(String documentType) {
        DeleteMappingRequestBuilder deleteMappingRequestBuilder = client.admin().indices().prepareDeleteMapping(INDEX_XLTEST);
        deleteMappingRequestBuilder.setIndices(INDEX_XLTEST);
        deleteMappingRequestBuilder.setType(documentType);
        ListenableActionFuture<DeleteMappingResponse> execute = deleteMappingRequestBuilder.execute();
        execute.addListener(new LoggingActionListener<DeleteMappingResponse>());
        execute.actionGet();
    }

    private Event parseElasticSearchHit(final SearchHit hit) {
        // The hit id is not part of the source, so it is added to the Event under "_id"; findById
        // and the update methods depend on it.
        return new Event(hit.getSource()).update("_id", hit.getId());
    }

    /**
     * Returns whether the cluster acknowledged the deletion; reading that value waits for the
     * response.
     */
    public boolean deleteIndex(boolean block) {
        ActionFuture<DeleteIndexResponse> delete = client.admin().indices().delete(new DeleteIndexRequest(INDEX_XLTEST));
        waitUntilDone(block, delete);
        return delete.actionGet().isAcknowledged();
    }

    private boolean existsXlTestIndex() {
        // Blocks on the existence check; configureIndex uses it to skip setup.
        return client.admin().indices().exists(new IndicesExistsRequest(INDEX_XLTEST))
                .actionGet().isExists();
    }

    /**
     * Attached to futures so that failures of requests the caller does not wait for still reach
     * the log. Successes are logged at trace level.
     */
    private class LoggingActionListener<T> implements ActionListener<T> {
        @Override
        public void onResponse(T indexResponse) {
            LOG.trace("Event updated: {}", indexResponse);
        }

        @Override
        public void onFailure(Throwable e) {
            LOG.warn("Failed to update event", e);
        }
    }

    /**
     * Always attaches the logging listener but waits only when block is true; a failure while
     * waiting is both logged and rethrown.
     */
    private void waitUntilDone(boolean block, ListenableActionFuture<? extends ActionResponse> execute) {
        execute.addListener(new LoggingActionListener<>());
        if (block) {
            execute.actionGet();
        }
    }

    /**
     * Overload for a plain ActionFuture, which has no listener support, so it only waits when
     * block is true.
     */
    private void waitUntilDone(boolean block, ActionFuture<? extends ActionResponse> execute) {
        if (block) {
            execute.actionGet();
        }
    }

    /**
     * Serializes only the event's property map, using the default json-path provider created on
     * each call.
     */
    private String createJsonForEvent(final Event event) {
        JsonProvider jsonProvider = JsonProviderFactory.createProvider();
        return jsonProvider.toJson(event.getProperties());
    }
}
