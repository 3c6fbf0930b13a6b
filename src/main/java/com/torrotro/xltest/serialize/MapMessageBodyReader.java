/*
 * Reads a JSON request body as a map from keys to parsed values, using the json-path provider
 * through the readJson hook of its base reader.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Strings;
import com.jayway.jsonpath.spi.JsonProviderFactory;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONException;
import org.springframework.stereotype.Component;

@Consumes({"application/json"})
@Provider
@Component
public class MapMessageBodyReader extends BasicMessageBodyReader<Map<String, Object>> {

    @Override
    protected Map<String, Object> readJson(String json) throws JSONException {
        // A null or empty body gives an empty immutable map instead of a parse error.
        if (Strings.isNullOrEmpty(json)) {
            return Collections.emptyMap();
        }
        return (Map<String, Object>) JsonProviderFactory.createProvider().parse(json);
    }
}
