package com.torrotro.xltest.serialize;

import com.torrotro.xltest.view.ExecutionParameters;

import javax.ws.rs.Consumes;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONException;
import org.springframework.stereotype.Component;

/**
 * Reads the JSON body of an execute request; an empty body gives parameters with nothing set.
 */
@Consumes("application/json")
@Provider
@Component
public class ExecutionParametersReader extends BasicMessageBodyReader<ExecutionParameters> {
    private final MapMessageBodyReader mapReader = new MapMessageBodyReader();

    @Override
    protected ExecutionParameters readJson(String json) throws JSONException {
        // Trimming turns a whitespace-only body into an empty string, which the map reader returns
        // as an empty map instead of parsing.
        return new ExecutionParameters(mapReader.readJson(json.trim()));
    }
}
