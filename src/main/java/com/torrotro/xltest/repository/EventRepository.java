/*
 * Declares the storage contract for test-run Event objects, expressed in Elasticsearch query,
 * filter and sort builders. It covers insert, update, bulk update, query, latest-event lookup,
 * delete and count, plus maintenance through refreshIndex and updateMapping. Delete operations
 * hand back ListenableActionFuture objects instead of blocking.
 */
package com.torrotro.xltest.repository;

import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.service.EventBulkProcessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.SortBuilder;

public interface EventRepository {
    Event findById(String id);

    /**
     * Takes the query as a string, a batch size, and an EventBulkProcessor to apply.
     */
    void bulkUpdate(String query, int size, EventBulkProcessor eventBulkProcessor);

    void insert(Event event);

    /**
     * The boolean overloads let the caller choose whether the write is followed by a refresh.
     */
    void insert(Event event, boolean refresh);

    void insertWithTypeField(String typeField, Event event, boolean refresh);

    void insert(Collection<Event> events);

    void insert(Collection<Event> events, boolean refresh);

    void insertRun(List<Event> events);

    void update(Event event, boolean now);

    void update(Event event);

    void updateAndPersist(Event event);

    void update(Collection<Event> events);

    void update(Collection<Event> events, boolean now);

    List<Event> query(String query);

    List<Event> query(FilterBuilder filter);

    List<Event> query(QueryBuilder query);

    List<Event> query(FilterBuilder filter, SortBuilder sort, int size);

    /**
     * The from and size arguments page through results, while the shorter overloads take only a
     * size.
     */
    List<Event> query(FilterBuilder filter, SortBuilder sort, int from, int size);

    List<Event> query(QueryBuilder query, SortBuilder sort, int size);

    List<Event> query(QueryBuilder query, SortBuilder sort, int from, int size);

    /**
     * The returned future completes separately, so callers that need the deletion finished must
     * wait on it.
     */
    ListenableActionFuture<DeleteByQueryResponse> delete(QueryBuilder queryBuilder);

    ListenableActionFuture<DeleteByQueryResponse> delete(FilterBuilder filterBuilder);

    Event fetchLatest(FilterBuilder filter);

    /**
     * Returns the latest event of eventType for testSpecificationName.
     */
    Event fetchLatest(String testSpecificationName, String eventType);

    ListenableActionFuture<DeleteResponse> delete(String type, String id);

    void refreshIndex();

    /**
     * Takes a document type, a property name and a properties map for that property's mapping.
     */
    void updateMapping(String documentType, String propertyName, Map<String, Object> properties);

    long countAll();

    long count(FilterBuilder filter);
}
