/*
 * Catch-all that answers any RuntimeException without a more specific mapper with a 500 JSON
 * reply. RESTEasy Failure exceptions are rethrown so RESTEasy handles them itself.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.jboss.resteasy.spi.Failure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(MediaType.APPLICATION_JSON)
public class XltestExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<RuntimeException> {
    private static final Logger LOG = LoggerFactory.getLogger(XltestExceptionMapper.class);

    public Response toResponse(RuntimeException e) {
        if ((e instanceof Failure)) {
            // Rethrowing rather than mapping lets a Failure keep the status that RESTEasy gives it
            // instead of becoming a 500.
            throw e;
        }

        Map<String, Object> json = getBaseResponse();
        // The client sees only this fixed text; the real cause is in the error log, found by the
        // same id.
        json.put(MESSAGE, "Unexpected error occurred");
        json.put(STATUS, 500);
        LOG.error("Error with id={}", json.get(ID), e);
        return Response.status(500).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
