package com.torrotro.xltest.serialize;

import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xltest.view.ExecutionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * Reads the JSON body of an execute request; an empty body gives parameters with nothing set.
 */
@Consumes("application/json")
@Provider
@Component
public class ExecutionParametersReader implements MessageBodyReader<ExecutionParameters> {

    @Override
    public boolean isReadable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        return ExecutionParameters.class.isAssignableFrom(aClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ExecutionParameters readFrom(Class<ExecutionParameters> aClass, Type type, Annotation[] annotations, MediaType mediaType,
                                        MultivaluedMap<String, String> headers, InputStream inputStream) throws IOException {
        String json = CharStreams.toString(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        if (Strings.isNullOrEmpty(json.trim())) {
            return new ExecutionParameters(Collections.<String, Object>emptyMap());
        }
        return new ExecutionParameters((Map<String, Object>) JsonProviderFactory.createProvider().parse(json));
    }
}
