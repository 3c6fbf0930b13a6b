/*
 * Turns an IllegalArgumentException into a 422 JSON reply with its message and the code
 * illegal.argument. Because JAX-RS picks the mapper for the closest exception type, this one wins
 * over the RuntimeException catch-all in XltestExceptionMapper.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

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
public class IllegalArgumentExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<IllegalArgumentException> {
    /**
     * Entries go out under the XltestExceptionMapper logger name, so log filters on that name also
     * catch these.
     */
    private static final Logger LOG = LoggerFactory.getLogger(XltestExceptionMapper.class);

    public Response toResponse(IllegalArgumentException e) {
        Map<String, Object> json = getBaseResponse();
        LOG.error("Error with id={}", json.get(ID), e);

        // The raw exception message reaches the client, so it may be null or hold internal detail.
        json.put(MESSAGE, e.getMessage());
        json.put(STATUS, 422);
        json.put(ERROR_CODE, "illegal.argument");

        return Response.status(422).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
