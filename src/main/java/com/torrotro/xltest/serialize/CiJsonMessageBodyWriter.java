/*
 * Turns configuration items into a JSON response body. isWriteable decides from the declared class
 * and generic type. writeTo then reads the nesting depth from the method annotations, sends
 * collections holding anything but CIs to another writer, and otherwise has toJson build the whole
 * JSON text in memory with the item converter. That text is written out as UTF-8.
 */
package com.torrotro.xltest.serialize;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.stereotype.Component;

/**
 * Writes a CI, or a collection of CIs, as JSON in the form CiJsonMessageBodyReader reads. The
 * resource method's @CiDepth gives how deep referenced CIs are nested as objects (default 0: ids).
 * A collection without a generic type (a map value from MapMessageBodyWriter) is taken too; if it
 * holds anything but CIs it goes to the writer for its raw class.
 */
@Component
@Provider
@Produces("application/json")
public class CiJsonMessageBodyWriter implements MessageBodyWriter<Object> {

    @Override
    public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // A parameterized collection is accepted only when its element type is a plain CI class; a
        // wildcard such as ? extends ConfigurationItem is not a Class and is refused.
        if (Collection.class.isAssignableFrom(aClass) && type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            return element instanceof Class && ConfigurationItem.class.isAssignableFrom((Class<?>) element);
        }
        // A raw collection with no generic type is accepted without looking at its elements;
        // writeTo checks them instead.
        if (type == null && Collection.class.isAssignableFrom(aClass)) {
            return true;
        }
        return ConfigurationItem.class.isAssignableFrom(aClass);
    }

    @Override
    public long getSize(Object o, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the content length unknown, since the JSON is only built in writeTo.
        return -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeTo(Object o, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream outputStream) throws IOException, WebApplicationException {
        int depth = 0;
        // Null annotations are treated as none, leaving the depth at 0.
        for (Annotation annotation : annotations == null ? new Annotation[0] : annotations) {
            if (annotation instanceof CiDepth) {
                depth = ((CiDepth) annotation).value();
            }
        }
        // An empty collection passes allMatch and is written below as []. The delegate is looked
        // up with the raw class as both class and generic type, so it sees no element type.
        if (o instanceof Collection && !((Collection<?>) o).stream().allMatch(ConfigurationItem.class::isInstance)) {
            ((MessageBodyWriter<Object>) ResteasyProviderFactory.getInstance().getMessageBodyWriter(aClass, aClass, annotations, mediaType)).writeTo(o, aClass, aClass, annotations, mediaType, httpHeaders, outputStream);
            return;
        }
        outputStream.write(toJson(o, depth).getBytes(StandardCharsets.UTF_8));
    }

    String toJson(Object o, int depth) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        ConfigurationItemConverter converter = new ConfigurationItemConverter();
        // Elements are cast to ConfigurationItem without a check; writeTo has already sent
        // collections with other elements elsewhere, but a direct call with them throws
        // ClassCastException.
        if (o instanceof Collection) {
            writer.array();
            for (Object ci : (Collection<?>) o) {
                converter.writeCi((ConfigurationItem) ci, writer, depth);
            }
            writer.endArray();
        } else {
            converter.writeCi((ConfigurationItem) o, writer, depth);
        }
        return stringWriter.toString();
    }
}
