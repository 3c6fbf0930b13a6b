/*
 * Turns an XltDuplicateException into a 409 JSON reply with its message and the code
 * object.uniqueness.violated, without writing a log entry.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.repository.XltDuplicateException;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class DuplicateExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<XltDuplicateException> {

    private static final Logger LOG = LoggerFactory.getLogger(XltDuplicateException.class);

    public Response toResponse(final XltDuplicateException e) {
        final Map<String, Object> json = getBaseResponse();
        json.put(MESSAGE, e.getMessage());
        json.put(STATUS, 409);
        // ItemAlreadyExistsExceptionMapper sends this same code with the same status, so a client
        // cannot tell the two exceptions apart by code or status alone.
        json.put(ERROR_CODE, "object.uniqueness.violated");
        return Response.status(409).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
