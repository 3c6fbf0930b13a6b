/*
 * Writes a deployit Type as a JSON object with "prefix", "name" and "descriptor" fields using
 * Jettison's JSONWriter. Streaming and sizing are left to BasicMessageBodyWriter, whose writeJson
 * hook this class overrides.
 */
package com.torrotro.xltest.serialize.metadata;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xltest.serialize.BasicMessageBodyWriter;

import java.lang.annotation.Annotation;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;
import org.springframework.stereotype.Component;

@Component
@Produces(MediaType.APPLICATION_JSON)
public class TypeJsonWriter extends BasicMessageBodyWriter<Type> {
    /**
     * Accepts the deployit Type and its subtypes; java.lang.reflect.Type is spelled out because
     * the imported Type is the deployit class.
     */
    public boolean isWriteable(Class<?> type, java.lang.reflect.Type type1, Annotation[] annotations, MediaType mediaType) {
        return Type.class.isAssignableFrom(type);
    }

    @Override
    protected void writeJson(Type instance, JSONWriter writer) throws JSONException {
        writer.object();
        writer.key("prefix").value(instance.getPrefix());
        writer.key("name").value(instance.getName());
        writer.key("descriptor").value(instance.getDescriptor());
        writer.endObject();
    }
}
