// Stand-in for the platform's JSON CI reader: only the members this project calls.
package com.torrotro.xltype.serialization.json;

import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.SerializationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A CI as a JSON object: "id", "type", "$token" and one key per property. References are ids,
 * nested CIs are objects, sets and lists are arrays, maps are objects of strings.
 */
public class CiJsonReader implements CiReader {
    private final JSONObject json;

    public CiJsonReader(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getType() {
        return json.optString("type", null);
    }

    @Override
    public String getId() {
        return json.optString("id", null);
    }

    @Override
    public String getToken() {
        return json.optString("$token", null);
    }

    @Override
    public List<String> getPropertyNames() {
        List<String> names = new ArrayList<>();
        for (Iterator<?> keys = json.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            if (!key.equals("id") && !key.equals("type") && !key.startsWith("$")) {
                names.add(key);
            }
        }
        return names;
    }

    @Override
    public Object getValue(String propertyName) {
        return convert(json.opt(propertyName));
    }

    @Override
    public Map<String, String> asMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<?> keys = json.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            Object value = json.opt(key);
            map.put(key, value == null || value == JSONObject.NULL ? null : String.valueOf(value));
        }
        return map;
    }

    private static Object convert(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return new CiJsonReader((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            try {
                for (int i = 0; i < array.length(); i++) {
                    list.add(convert(array.get(i)));
                }
            } catch (JSONException e) {
                throw new SerializationException(e.getMessage(), e);
            }
            return list;
        }
        return value;
    }
}
