/*
 * Writes a collection of type descriptors as one JSON array. Each descriptor is written through a
 * shared DescriptorJsonWriter. The text is built in a string and sent as UTF-8 only after the last
 * element.
 */
package com.torrotro.xltest.serialize.metadata;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * JAX-RS writer for a collection of type descriptors: a JSON array of DescriptorJsonWriter objects.
 */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class DescriptorListJsonWriter implements MessageBodyWriter<Collection<Descriptor>> {
    /**
     * One instance serves every element of every response written by this provider.
     */
    private final DescriptorJsonWriter descriptorWriter = new DescriptorJsonWriter();

    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Raw collections and anything that is not a collection are refused, so only a declared
        // type such as List<Descriptor> reaches writeTo.
        if (!Collection.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) {
            return false;
        }
        Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
        // The element type must be a plain class; a wildcard such as ? extends Descriptor does not
        // pass.
        return element instanceof Class && Descriptor.class.isAssignableFrom((Class<?>) element);
    }

    public long getSize(Collection<Descriptor> descriptors, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the length unknown, since the JSON is only built in writeTo.
        return -1;
    }

    public void writeTo(Collection<Descriptor> descriptors, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream entityStream) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        // An empty collection yields [].
        writer.array();
        for (Descriptor descriptor : descriptors) {
            descriptorWriter.writeJson(descriptor, writer);
        }
        writer.endArray();
        // Nothing reaches the stream until the whole array has been built.
        entityStream.write(stringWriter.toString().getBytes(StandardCharsets.UTF_8));
    }
}
