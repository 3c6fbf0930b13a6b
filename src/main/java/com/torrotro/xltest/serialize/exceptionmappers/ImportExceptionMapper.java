/*
 * Turns an ImportException into a JSON reply whose HTTP status is chosen by the exception itself,
 * logging it at debug level with the reply's id.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xlt.plugin.api.resultparser.ImportException;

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
public class ImportExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<ImportException> {
    private static final Logger LOG = LoggerFactory.getLogger(ImportExceptionMapper.class);

    public Response toResponse(ImportException e) {
        Map<String, Object> json = getBaseResponse();
        LOG.debug("ImportException with id {}", json.get(ID), e);
        json.put(MESSAGE, e.getMessage());
        // getHttpStatusCode is read twice, for the body and for the response, so both match only
        // if it returns the same value each time.
        json.put(STATUS, e.getHttpStatusCode());
        // Every import failure carries illegal.argument whatever status the exception picks;
        // clients must use the status to tell cases apart.
        json.put(ERROR_CODE, "illegal.argument");

        return Response.status(e.getHttpStatusCode()).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
