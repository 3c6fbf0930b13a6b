/*
 * Base for JAX-RS writers that turn one object into JSON. writeTo calls toJson, which hands a
 * Jettison JSONWriter over an in-memory buffer to the subclass's writeJson and then sends the
 * whole text as UTF-8. Subclasses supply writeJson and isWriteable.
 */
package com.torrotro.xltest.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;

public abstract class BasicMessageBodyWriter<T> implements MessageBodyWriter<T> {

    /**
     * Returning -1 tells JAX-RS the length is unknown, since the body is only built inside
     * writeTo.
     */
    public final long getSize(T t, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    public final void writeTo(
            T t, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream outputStream
    ) throws IOException, WebApplicationException {
        try {
            outputStream.write(toJson(t).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // A JSONException raised while a subclass writes becomes a response with status 400.
            throw new WebApplicationException(e, 400);
        }
    }

    final String toJson(T t) throws JSONException {
        StringWriter stringWriter = new StringWriter();
        JSONWriter jsonWriter = new JSONWriter(stringWriter);
        writeJson(t, jsonWriter);
        return stringWriter.toString();
    }

    protected abstract void writeJson(T t, JSONWriter jsonWriter) throws JSONException;
}
