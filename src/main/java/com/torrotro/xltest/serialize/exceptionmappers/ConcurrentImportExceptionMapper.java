/*
 * Turns a ConcurrentImportException into a 409 JSON reply with the exception's message and the
 * code concurrent.import, logging it at error level under the same id that goes to the client.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.service.ConcurrentImportException;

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
public class ConcurrentImportExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<ConcurrentImportException> {
    private static final Logger LOG = LoggerFactory.getLogger(ConcurrentImportExceptionMapper.class);

    public Response toResponse(ConcurrentImportException e) {
        Map<String, Object> json = getBaseResponse();
        // Logged before the body is completed; the trailing exception argument makes SLF4J print
        // the stack trace rather than fill the placeholder.
        LOG.error("Error with id={}", json.get(ID), e);
        json.put(MESSAGE, e.getMessage());
        json.put(STATUS, 409);
        json.put(ERROR_CODE, "concurrent.import");

        return Response.status(409).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
