/*
 * Turns an ItemAlreadyExistsException into a 409 JSON reply with its message and the code
 * object.uniqueness.violated, with no log entry.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.deployit.repository.ItemAlreadyExistsException;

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
public class ItemAlreadyExistsExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<ItemAlreadyExistsException> {
    private static final Logger LOG = LoggerFactory.getLogger(ItemAlreadyExistsExceptionMapper.class);

    public Response toResponse(ItemAlreadyExistsException e) {
        Map<String, Object> json = getBaseResponse();
        json.put(MESSAGE, e.getMessage());
        json.put(STATUS, 409);
        // Shares code and status with DuplicateExceptionMapper, so clients treat both kinds of
        // duplicate the same way.
        json.put(ERROR_CODE, "object.uniqueness.violated");

        return Response.status(409).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
