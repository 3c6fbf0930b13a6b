/*
 * readFrom buffers the whole request entity into one string before the subclass's readJson parses
 * it, so a body is held in memory in full. The type that isReadable accepts is worked out again by
 * reflection on each call.
 */
package com.torrotro.xltest.serialize;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

import org.codehaus.jettison.json.JSONException;

/**
 * Base for JAX-RS readers that parse the whole body as a UTF-8 JSON string; it reads the types
 * assignable to the (direct) subclass's type argument. A JSONException becomes HTTP 400.
 */
public abstract class BasicMessageBodyReader<T> implements MessageBodyReader<T> {

    public boolean isReadable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // For example, a subclass declared with ExecutionParameters accepts ExecutionParameters
        // and its subclasses only.
        return readType().isAssignableFrom(aClass);
    }

    public T readFrom(Class<T> aClass, Type type, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        try {
            // The body is decoded as UTF-8 whatever charset the media type names.
            return readJson(CharStreams.toString(new InputStreamReader(entityStream, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new WebApplicationException(e, 400);
        }
    }

    protected abstract T readJson(String json) throws JSONException;

    private Class<?> readType() {
        // Takes the first type argument of the superclass; if a class extends a concrete subclass
        // instead of this one, its generic superclass is not parameterized and the cast throws
        // ClassCastException.
        Type arg = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // A generic argument such as Map<String, Object> is reduced to its raw class Map before
        // the assignability check.
        return (Class<?>) (arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg);
    }
}
