/*
 * Turns an XltValidationException into a 422 JSON reply with its message and the code
 * validation.exception, writing nothing to the log.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.repository.XltValidationException;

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
public class ValidationExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<XltValidationException> {
    private static final Logger LOG = LoggerFactory.getLogger(ValidationExceptionMapper.class);

    @Override
    public Response toResponse(XltValidationException e) {
        Map<String, Object> json = getBaseResponse();

        json.put(MESSAGE, e.getMessage());
        json.put(STATUS, 422);
        // This code differs from the illegal.argument sent for the other 422 replies, so clients
        // can tell this case apart.
        json.put(ERROR_CODE, "validation.exception");

        return Response.status(422).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
