package com.torrotro.xltest.serialize;

import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.view.ListOfEvents;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONWriter;
import org.springframework.stereotype.Component;

/**
 * Writes events as their property maps: a list as a JSON array, one event as an object (null when
 * there is none).
 */
@Produces("application/json")
@Provider
@Component
public class ListOfEventsWriter extends BasicMessageBodyWriter<ListOfEvents> {

    @Override
    protected void writeJson(ListOfEvents events, JSONWriter writer) throws JSONException {
        writer.array();
        for (Event event : events) {
            writer.value(new JSONObject(event.getProperties()));
        }
        writer.endArray();
    }

    public String toJson(Event event) {
        return event == null ? "null" : JsonProviderFactory.createProvider().toJson(event.getProperties());
    }

    @Override
    public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        return ListOfEvents.class.isAssignableFrom(aClass);
    }
}
