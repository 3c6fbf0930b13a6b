// Stand-in for the platform's JSON writer: only the members this project calls.
package com.torrotro.xltype.serialization.json;

import com.torrotro.xltype.serialization.SerializationException;

import java.io.Writer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;

/**
 * Jettison's JSONWriter without checked exceptions; a misplaced call throws SerializationException.
 */
public class JsonWriter {
    private final JSONWriter writer;

    public JsonWriter(Writer out) {
        this.writer = new JSONWriter(out);
    }

    public JsonWriter object() {
        return run(() -> writer.object());
    }

    public JsonWriter endObject() {
        return run(() -> writer.endObject());
    }

    public JsonWriter array() {
        return run(() -> writer.array());
    }

    public JsonWriter endArray() {
        return run(() -> writer.endArray());
    }

    public JsonWriter key(String key) {
        return run(() -> writer.key(key));
    }

    /** Strings, numbers, booleans and null as JSON values; anything else as its toString(). */
    public JsonWriter value(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String) {
            return run(() -> writer.value(value));
        }
        return run(() -> writer.value(value.toString()));
    }

    private JsonWriter run(Step step) {
        try {
            step.run();
            return this;
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    private interface Step {
        void run() throws JSONException;
    }
}
