/*
 * Turns an ExecutionProgressEvent into a JSON object with name, status, message, percentage and
 * timeLeft. serialize produces the same text as the inherited toJson but rejects null first;
 * TestSpecificationStatusStream calls it for each server-sent event.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Preconditions;
import com.torrotro.xltest.service.ExecutionProgressEvent;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionProgressEventWriter extends BasicMessageBodyWriter<ExecutionProgressEvent> {

    private final static Logger LOG = LoggerFactory.getLogger(ExecutionProgressEventWriter.class);

    @Override
    protected void writeJson(ExecutionProgressEvent instance, JSONWriter writer) throws JSONException {
        // The whole event is logged at debug level before it is written.
        LOG.debug("ExecutionProgressEvent: {}", instance);
        writer.object();

        writer.key("name").value(instance.getName());
        writer.key("status").value(instance.getStatus());
        writer.key("message").value(instance.getMessage());
        writer.key("percentage").value(instance.getPercentage());
        writer.key("timeLeft").value(instance.getTimeLeft());

        writer.endObject();
    }

    /**
     * A null event fails at once with a NullPointerException carrying this message, rather than
     * failing at the first getter inside writeJson.
     */
    public String serialize(final ExecutionProgressEvent event) throws JSONException {
        Preconditions.checkNotNull(event, "Cannot serialize null event");
        StringWriter sw = new StringWriter();
        JSONWriter jw = new JSONWriter(sw);
        writeJson(event, jw);
        return sw.toString();
    }

    public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        return ExecutionProgressEvent.class.isAssignableFrom(aClass);
    }
}
