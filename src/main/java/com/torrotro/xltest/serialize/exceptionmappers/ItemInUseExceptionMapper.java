/*
 * Turns an ItemInUseException into a 409 JSON reply with its message and the code
 * referential.integrity.violated, writing nothing to the log.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.deployit.repository.ItemInUseException;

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
public class ItemInUseExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<ItemInUseException> {
    private static final Logger LOG = LoggerFactory.getLogger(ItemAlreadyExistsExceptionMapper.class);

    public Response toResponse(ItemInUseException e) {
        Map<String, Object> json = getBaseResponse();
        json.put(MESSAGE, e.getMessage());
        json.put(STATUS, 409);
        // This code is what separates an in-use item from a duplicate, since both answer 409.
        json.put(ERROR_CODE, "referential.integrity.violated");

        return Response.status(409).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
