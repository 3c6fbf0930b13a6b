/*
 * Turns a NotFoundException into a 404 JSON reply with its message and the code object.not.found,
 * adding the missing item's id when the exception is the XltNotFoundException subtype.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xltest.repository.XltNotFoundException;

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
public class NotFoundExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<NotFoundException> {
    /**
     * Public so other code can read the item id key by the same name.
     */
    public static final String ITEM_ID = "item.id";

    @Override
    public Response toResponse(NotFoundException exception) {
        Map<String, Object> json = getBaseResponse();
        json.put(MESSAGE, exception.getMessage());
        json.put(STATUS, 404);
        json.put(ERROR_CODE, "object.not.found");

        // A plain NotFoundException yields a body with no item.id key, so clients must treat that
        // key as optional.
        if (exception instanceof XltNotFoundException) {

            XltNotFoundException xltNotFoundException = (XltNotFoundException) exception;
            json.put(ITEM_ID, xltNotFoundException.getItemId());
        }
        return Response.status(404).entity(json).build();
    }
}
