/*
 * Turns an ItemConflictException into a 412 Precondition Failed JSON reply with its message and
 * the code update.on.stale.object, writing nothing to the log.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.deployit.repository.ItemConflictException;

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
public class ItemConflictExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<ItemConflictException> {
    private static final Logger LOG = LoggerFactory.getLogger(ItemConflictException.class);

    public Response toResponse(ItemConflictException e) {
        Map<String, Object> json = getBaseResponse();
        json.put(MESSAGE, e.getMessage());
        // 412 rather than 409 sets this case apart from the uniqueness and in-use mappers, which
        // both answer 409.
        json.put(STATUS, 412);
        json.put(ERROR_CODE, "update.on.stale.object");

        return Response.status(412).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
