/*
 * Turns a SerializationException into a 422 JSON reply that pairs a fixed text for users with a
 * tech_message holding the underlying error text.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltype.serialization.SerializationException;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class SerializationExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<SerializationException> {
    public Response toResponse(SerializationException e) {
        Map<String, Object> json = getBaseResponse();

        // The cause is preferred, since it usually names the real parse problem; with a cause of
        // message "bad date" tech_message is "bad date", and with no cause it is the exception's
        // own message.
        String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
        json.put(MESSAGE, "Not all information has been filled in correctly.");
        json.put("tech_message", message);
        json.put(STATUS, 422);
        json.put(ERROR_CODE, "illegal.argument");

        return Response.status(422).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
