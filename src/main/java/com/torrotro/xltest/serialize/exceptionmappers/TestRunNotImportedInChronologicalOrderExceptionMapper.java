/*
 * Answers a TestRunNotImportedInChronologicalOrderException with an empty 304 Not Modified after
 * logging a warning, with no id, time or JSON body.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xlt.plugin.api.testrun.TestRunNotImportedInChronologicalOrderException;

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
public class TestRunNotImportedInChronologicalOrderExceptionMapper implements ExceptionMapper<TestRunNotImportedInChronologicalOrderException> {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunNotImportedInChronologicalOrderExceptionMapper.class);

    public Response toResponse(TestRunNotImportedInChronologicalOrderException e) {
        // Only the exception's text and stack trace appear in the log, since the message is empty.
        LOG.warn("", e);
        return Response.notModified().build();
    }
}
