/*
 * Turns an AmountOfCisExceededException into a 402 JSON reply carrying the exception's message and
 * the code invalid.license, after logging a warning.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.license.AmountOfCisExceededException;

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
public class AmountOfCisExceededExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<AmountOfCisExceededException> {
    private static final Logger LOG = LoggerFactory.getLogger(AmountOfCisExceededExceptionMapper.class);

    public Response toResponse(AmountOfCisExceededException e) {
        Map<String, Object> json = getBaseResponse();
        // The exception goes last with only one placeholder, so SLF4J prints its stack trace
        // instead of filling the placeholder; the logged id equals the id in the reply body.
        LOG.warn("Error with id={}", json.get(ID), e);
        json.put(MESSAGE, e.getMessage());
        // The JSON status repeats the HTTP status, so a client reading only the body still sees
        // 402.
        json.put(STATUS, 402);
        json.put(ERROR_CODE, "invalid.license");

        return Response.status(402).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
