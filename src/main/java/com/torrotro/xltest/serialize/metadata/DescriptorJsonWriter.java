/*
 * Serializes a Descriptor into one JSON object, either as a whole JAX-RS response body or into a
 * caller's JsonWriter. writeTo builds the text in memory through toJson and then writes it out;
 * toJson and outside callers both go through writeJson. writeJson emits type, name, an "extends"
 * array, an optional title, the virtual flag, an optional root, description, label and a
 * "properties" array. Each property in that array is written by PropertyDescriptorJsonWriter into
 * the same writer.
 */
package com.torrotro.xltest.serialize.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class DescriptorJsonWriter implements MessageBodyWriter<Descriptor> {

    /**
     * Accepts Descriptor and any subtype of it; the generic type, annotations and media type are
     * not checked.
     */
    public boolean isWriteable(Class<?> type, Type type1, Annotation[] annotations, MediaType mediaType) {
        return Descriptor.class.isAssignableFrom(type);
    }


    public long getSize(Descriptor descriptor, Class<?> aClass, Type type, Annotation[] antns, MediaType mt) {
        // Returning -1 tells JAX-RS the length is not known before writing.
        return -1;
    }

    public void writeTo(Descriptor descriptor, Class<?> aClass, Type type, Annotation[] antns, MediaType mt, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream entityStream) throws IOException, WebApplicationException {
        // The whole document is built as a String first and always encoded as UTF-8, whatever
        // charset the media type names.
        entityStream.write(toJson(descriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(Descriptor descriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writeJson(descriptor, writer);
        return stringWriter.toString();
    }

    /**
     * Writes exactly one complete object, so it can be nested wherever the writer accepts a value.
     */
    public void writeJson(Descriptor descriptor, JsonWriter writer) {
        writer.object();
        writer.key("type").value(descriptor.getType().toString());
        writer.key("name").value(descriptor.getType().getName());
        writeSuperTypes(writer, descriptor);
        // The title comes from the default value of a property named "title", not from any
        // instance value; descriptors without that property get no "title" key.
        PropertyDescriptor titlePropertyDescriptor = descriptor.getPropertyDescriptor("title");
        if (titlePropertyDescriptor != null) {
            writer.key("title").value(titlePropertyDescriptor.getDefaultValue());
        }
        writer.key("virtual").value(descriptor.isVirtual());
        // getRoot() is only reached for non-virtual descriptors, and the key is left out when the
        // root node name is null.
        if (!descriptor.isVirtual() && descriptor.getRoot().getRootNodeName() != null) {
            writer.key("root").value(descriptor.getRoot().getRootNodeName());
        }
        writer.key("description").value(descriptor.getDescription());
        writer.key("label").value(descriptor.getLabel());
        writePropertyDescriptors(writer, descriptor);
        writer.endObject();
    }

    private void writeSuperTypes(JsonWriter writer, Descriptor descriptor) {
        writer.key("extends");
        writer.array();
        for (com.torrotro.deployit.plugin.api.reflect.Type superType : descriptor.getSuperClasses()) {
            // Filtering uses the simple name, while the written value uses the full toString()
            // form.
            if (!"BaseConfigurationItem".equals(superType.getName())) {
                writer.value(superType.toString());
            }
        }
        writer.endArray();
    }

    private static void writePropertyDescriptors(JsonWriter writer, Descriptor descriptor) {
        writer.key("properties");
        writer.array();
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, pd);
        }
        writer.endArray();
    }
}
