/*
 * Turns a NoTestRunFoundException into a 404 JSON reply with the code unknown.testrun and a fixed
 * message.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.domain.NoTestRunFoundException;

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
public class NoTestRunFoundExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<NoTestRunFoundException> {

    @Override
    public Response toResponse(NoTestRunFoundException exception) {
            Map<String, Object> json = getBaseResponse();
            // The exception's own message is ignored; every client gets this same text whatever
            // run was requested.
            json.put(MESSAGE, "Could not find test run");
            json.put(STATUS, 404);
            json.put(ERROR_CODE, "unknown.testrun");
            return Response.status(404).type(MediaType.APPLICATION_JSON).entity(json).build();
    }

}
