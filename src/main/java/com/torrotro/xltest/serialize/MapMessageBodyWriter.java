/*
 * Writes a Map as a JSON object by hand. Each key is quoted, and null and String values are
 * written inline. Any other value goes to whatever writer the RESTEasy provider factory finds for
 * its class, and that writer writes straight into the same stream. Nested maps come back through
 * this writer, since isWriteable accepts any Map.
 */
package com.torrotro.xltest.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.stereotype.Component;

@Provider
@Produces({"application/json"})
@Component
public class MapMessageBodyWriter implements MessageBodyWriter<Map<String, Object>> {

    @Override
    public boolean isWriteable(final Class<?> aClass, final Type type, final Annotation[] annotations, final MediaType mediaType) {
        return Map.class.isAssignableFrom(aClass);
    }

    @Override
    public long getSize(final Map<String, Object> stringObjectMap, final Class<?> aClass, final Type type, final Annotation[] annotations, final MediaType mediaType) {
        // -1 means the length is unknown, because entries are streamed out one by one.
        return -1;
    }

    @Override
    public void writeTo(final Map<String, Object> stringObjectMap, final Class<?> aClass, final Type type, final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream os) throws IOException, WebApplicationException {
        final ResteasyProviderFactory instance = ResteasyProviderFactory.getInstance();

        os.write("{\n".getBytes(StandardCharsets.UTF_8));
        // delim is empty before the first entry and ",\n" after it, so commas only separate
        // entries. Example: entries a=null and b="x", in that order, give {\n"a" : "",\n"b" :
        // "x"}\n, and an empty map gives {\n}\n.
        String delim = "";
        for (Map.Entry<String, Object> entry : stringObjectMap.entrySet()) {
            os.write(delim.getBytes(StandardCharsets.UTF_8));
            final String key = JSONObject.quote(entry.getKey()) + " : ";
            os.write(key.getBytes(StandardCharsets.UTF_8));
            final Object value = entry.getValue();
            // A null value is written as an empty JSON string, not as null.
            if (value == null) {
                os.write("\"\"".getBytes(StandardCharsets.UTF_8));
            } else if (value instanceof String) {
                os.write(JSONObject.quote((String) value).getBytes(StandardCharsets.UTF_8));
            } else {
                //noinspection unchecked
                final MessageBodyWriter<Object> messageBodyWriter = instance.getMessageBodyWriter((Class<Object>) value.getClass(), null, annotations, mediaType);
                // If no writer is registered for a value's class, IllegalArgumentException is
                // thrown after the earlier entries have already been written to the stream.
                if (messageBodyWriter == null) {
                    throw new IllegalArgumentException("Cannot map " + value.getClass());
                }
                messageBodyWriter.writeTo(value, value.getClass(), null, annotations, mediaType, httpHeaders, os);
            }
            delim = ",\n";
        }
        os.write("}\n".getBytes(StandardCharsets.UTF_8));
    }
}
