/*
 * Turns an UnexpectedFormatException into a 400 JSON reply with its message and, when the
 * exception names them, the files that failed; unlike most mappers here no error_code is put.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xlt.plugin.api.resultparser.UnexpectedFormatException;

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
public class UnexpectedFormatExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<UnexpectedFormatException> {
    private static final Logger LOG = LoggerFactory.getLogger(UnexpectedFormatExceptionMapper.class);

    public Response toResponse(UnexpectedFormatException e) {
        Map<String, Object> json = getBaseResponse();
        // Logged at debug level only, tagged with the same id the client receives.
        LOG.debug("UnexpectedFormatException with id {}", json.get(ID), e);

        json.put(MESSAGE, e.getMessage());
        // The null check keeps invalidFiles out of the body entirely when no files are given,
        // rather than sending a null; toArray turns the files into an array.
        if (e.getFiles() != null)
            json.put(INVALID_FILES, e.getFiles().toArray());

        json.put(STATUS, 400);
        // Response.Status.BAD_REQUEST is 400, the same value written into the body just above.
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
