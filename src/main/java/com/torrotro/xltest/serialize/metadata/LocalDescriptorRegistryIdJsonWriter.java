package com.torrotro.xltest.serialize.metadata;

import com.torrotro.deployit.booter.local.LocalDescriptorRegistryId;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.springframework.stereotype.Component;

@Component
@Produces(MediaType.APPLICATION_JSON)
public class LocalDescriptorRegistryIdJsonWriter  implements MessageBodyWriter<LocalDescriptorRegistryId> {

    /**
     * Matches LocalDescriptorRegistryId and its subtypes; the other arguments are ignored.
     */
    public boolean isWriteable(Class<?> type, Type type1, Annotation[] annotations, MediaType mediaType) {
        return LocalDescriptorRegistryId.class.isAssignableFrom(type);
    }

    public long getSize(LocalDescriptorRegistryId t, Class<?> type, Type type1, Annotation[] annotations, MediaType mediaType) {
        // Zero declares an empty entity, which matches the nothing that writeTo writes.
        return 0;
    }

    public void writeTo(LocalDescriptorRegistryId t, Class<?> type, Type type1, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream entityStream) throws IOException, WebApplicationException {
    }
}
