package com.torrotro.xlt.plugin.api.testrun;

import com.google.common.base.Preconditions;
import com.torrotro.xltest.domain.NoSuchEventPropertyException;
import com.torrotro.xltest.utils.ElasticSearchUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * One event of a test run: a map of properties. The keys starting with '@' are the ones the product
 * reads and writes itself ("@type", "@runId", "@testSpecification", "@createdAt", "@testedAt", ...);
 * "_id" holds the id of a stored event. Serialized to and from JSON as its plain property map.
 */
public class Event {

    /**
     * A HashMap of the event's own: the constructors copy the map, so key order from props is lost
     * and callers' maps stay untouched; the values themselves are shared.
     */
    private final Map<String, Object> properties;

    @JsonCreator
    public Event(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    /**
     * A copy of the event with the given properties added or replaced.
     */
    public Event(Event event, Map<String, Object> properties) {
        // The source is copied first, so the source event is unchanged; the given properties then
        // replace same-named ones.
        this(event.properties);
        this.properties.putAll(properties);
    }

    /**
     * A new event of the given type created now, with alternating keys and values, e.g.
     * create("executionStarted", "@runId", id).
     */
    public static Event create(String type, Object... keysAndValues) {
        Map<String, Object> props = props(keysAndValues);
        // Set after the pairs, so a "@type" among them is overwritten, while a given "@createdAt"
        // is kept.
        props.put("@type", type);
        props.putIfAbsent("@createdAt", System.currentTimeMillis());
        return new Event(props);
    }

    /**
     * A map from alternating keys and values, e.g. props("type", "long").
     */
    public static Map<String, Object> props(Object... keysAndValues) {
        // An odd count throws IllegalArgumentException, and a non-String key throws
        // ClassCastException; a repeated key keeps its last value.
        Preconditions.checkArgument(keysAndValues.length % 2 == 0, "Expected pairs of keys and values");
        Map<String, Object> props = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return props;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public Object getRequired(String key) {
        // Tests the key, not the value: a key present with null returns null instead of throwing.
        if (!properties.containsKey(key)) {
            throw new NoSuchEventPropertyException(String.format("Event %s has no property '%s'", this, key));
        }
        return properties.get(key);
    }

    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    public Event update(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public Event updateWithProperties(Map<String, Object> values) {
        properties.putAll(values);
        return this;
    }

    public Object remove(String key) {
        return properties.remove(key);
    }

    @JsonValue
    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getId() {
        return (String) properties.get("_id");
    }

    public String getType() {
        return (String) properties.get("@type");
    }

    public boolean isOfType(String type) {
        // A missing "@type" yields false; a null argument throws NullPointerException.
        return type.equals(getType());
    }

    public String getTestRunId() {
        return (String) properties.get("@runId");
    }

    public String getTestSpecificationName() {
        return (String) properties.get("@testSpecification");
    }

    /**
     * When the results were produced (epoch milliseconds), as opposed to "@createdAt", when the event
     * was stored.
     */
    public long getTestedAt() {
        // Throws when absent, and ClassCastException when the value is not a number; any Number
        // works, e.g. 1.5E12 gives 1500000000000.
        return ((Number) getRequired("@testedAt")).longValue();
    }

    public Date getTimestampAsDate() {
        return new Date(((Number) getRequired("@createdAt")).longValue());
    }

    /**
     * "@duration" in milliseconds, or -1 when the event has none.
     */
    public int getDuration() {
        Object duration = properties.get("@duration");
        // intValue truncates, e.g. 1500.9 gives 1500.
        return duration == null ? -1 : ((Number) duration).intValue();
    }

    public String getResult() {
        return (String) properties.get("@result");
    }

    /**
     * The names from the outermost suite down to the test, or an empty list.
     */
    public List<String> getHierarchy() {
        return ElasticSearchUtils.flatten(properties.get("@hierarchy"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && properties.equals(((Event) o).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public String toString() {
        return "Event" + properties;
    }
}
