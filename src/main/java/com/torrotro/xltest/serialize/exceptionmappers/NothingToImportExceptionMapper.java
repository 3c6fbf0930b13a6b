/*
 * Answers a NothingToImportException with an empty 304 Not Modified after logging a warning; it
 * does not extend AbstractExceptionMapper, so no id or time is produced.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xlt.plugin.api.resultparser.NothingToImportException;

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
public class NothingToImportExceptionMapper implements ExceptionMapper<NothingToImportException> {
    private static final Logger LOG = LoggerFactory.getLogger(NothingToImportExceptionMapper.class);

    public Response toResponse(NothingToImportException e) {
        // The empty message leaves only the exception's own text and stack trace in the log.
        LOG.warn("", e);
        return Response.notModified().build();
    }
}
