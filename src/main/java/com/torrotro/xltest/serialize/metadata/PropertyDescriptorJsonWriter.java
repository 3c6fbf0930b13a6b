/*
 * Turns a PropertyDescriptor into one JSON object, either as a whole JAX-RS response via writeTo
 * and toJson, or embedded through the static writePropertyDescriptor that DescriptorJsonWriter
 * calls for each property. Fixed fields are written first, then keys that depend on the property:
 * "hidden" only when true, "defaultValue" only when non-null and shaped by its runtime type,
 * "referencedType" for the three CI kinds and "enumValues" for ENUM. Two helpers write collections
 * as arrays and maps as objects.
 */
package com.torrotro.xltest.serialize.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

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
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {

    public boolean isWriteable(Class<?> type, Type type1, Annotation[] annotations, MediaType mediaType) {
        return PropertyDescriptor.class.isAssignableFrom(type);
    }


    public long getSize(PropertyDescriptor propertyDescriptor, Class<?> aClass, Type type, Annotation[] antns, MediaType mt) {
        // -1 tells JAX-RS the content length is unknown in advance.
        return -1;
    }

    public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> aClass, Type type, Annotation[] antns, MediaType mt, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream entityStream) throws IOException, WebApplicationException {
        // The text is built in memory, then written as UTF-8 bytes.
        entityStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(PropertyDescriptor propertyDescriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writePropertyDescriptor(writer, propertyDescriptor);
        return stringWriter.toString();
    }

    /**
     * Static so the descriptor writer can reuse it without an instance; it writes exactly one
     * object into the given writer.
     */
    static void writePropertyDescriptor(JsonWriter writer, PropertyDescriptor propertyDescriptor) {
        writer.object();
        writer.key("name").value(propertyDescriptor.getName());
        writer.key("fqn").value(propertyDescriptor.getFqn());
        writer.key("label").value(propertyDescriptor.getLabel());

        // Kind and size are written as their enum constant names, such as "CI" for
        // PropertyKind.CI.
        writer.key("kind").value(propertyDescriptor.getKind().name());
        writer.key("description").value(propertyDescriptor.getDescription());
        writer.key("category").value(propertyDescriptor.getCategory());
        writer.key("asContainment").value(propertyDescriptor.isAsContainment());
        writer.key("inspection").value(propertyDescriptor.isInspectionProperty());
        writer.key("required").value(propertyDescriptor.isRequired());
        writer.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
        writer.key("password").value(propertyDescriptor.isPassword());
        writer.key("transient").value(propertyDescriptor.isTransient());
        writer.key("size").value(propertyDescriptor.getSize().name());

        // A property that is not hidden gets no "hidden" key at all, so readers must treat a
        // missing key as false.
        if (propertyDescriptor.isHidden()) {
            writer.key("hidden").value(true);
        }
        // A null default leaves out "defaultValue" entirely rather than writing null.
        if (propertyDescriptor.getDefaultValue() != null) {
            Object defaultValue = propertyDescriptor.getDefaultValue();
            // key() returns the writer, so the array or object the helper opens becomes the value
            // of "defaultValue".
            if (defaultValue instanceof Collection) {
                valuesAsStrings(writer.key("defaultValue"), (Collection) defaultValue);
            } else if (defaultValue instanceof Map) {
                mapAsStrings(writer.key("defaultValue"), (Map) defaultValue);
            } else {
                writer.key("defaultValue").value(defaultValue);
            }
        }
        // getReferencedType() is only called for CI, LIST_OF_CI and SET_OF_CI kinds.
        if (propertyDescriptor.getKind() == PropertyKind.CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI
                || propertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
            writer.key("referencedType").value(propertyDescriptor.getReferencedType().toString());
        }
        if (propertyDescriptor.getKind() == PropertyKind.ENUM) {
            valuesAsStrings(writer.key("enumValues"), propertyDescriptor.getEnumValues());
        }
        writer.endObject();
    }

    /**
     * Elements go to value() unchanged; the JsonWriter decides how each is rendered.
     */
    private static void valuesAsStrings(JsonWriter writer, Collection<?> values) {
        writer.array();
        for (Object value : values) {
            writer.value(value);
        }
        writer.endArray();
    }

    private static void mapAsStrings(JsonWriter writer, Map<?, ?> map) {
        writer.object();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys pass through String.valueOf, so a null key becomes "null" and keys 1 and "1"
            // both become "1", giving a repeated key.
            writer.key(String.valueOf(entry.getKey()));
            writer.value(entry.getValue());
        }
        writer.endObject();
    }

}
