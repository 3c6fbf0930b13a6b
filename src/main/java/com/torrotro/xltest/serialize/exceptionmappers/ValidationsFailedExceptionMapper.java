/*
 * Turns a Validator.ValidationsFailedException into a 422 JSON reply with the code
 * illegal.argument. When the exception carries a ConfigurationItem, the message is built from that
 * item's validation messages, and the raw list is added as validationMessages.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.service.validation.Validator;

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
public class ValidationsFailedExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<Validator.ValidationsFailedException> {
    @Override
    public Response toResponse(Validator.ValidationsFailedException exception) {
        Map<String, Object> json = getBaseResponse();

        // getEntity is read only after hasEntity is true, and only a ConfigurationItem gets the
        // detailed message; any other entity, or none, falls back to the exception's message.
        if (exception.hasEntity()) {
            Object entity = exception.getEntity();
            if (entity instanceof ConfigurationItem) {
                ConfigurationItem ci = (ConfigurationItem) entity;

                json.put(MESSAGE, makeErrorMessage(ci));
                // The raw list is sent as well, so clients can link each error to its field
                // instead of parsing the joined text.
                json.put("validationMessages", ci.get$validationMessages());
            } else {
                json.put(MESSAGE, exception.getMessage());
            }
        } else {
            json.put(MESSAGE, exception.getMessage());
        }

        json.put(STATUS, 422);
        json.put(ERROR_CODE, "illegal.argument");
        return Response.status(422).type(MediaType.APPLICATION_JSON).entity(json).build();
    }

    /**
     * Joins each message as "property: text", separated by commas, after a fixed prefix. With
     * name/"required" and port/"must be positive" the result is "Validation errors. name:
     * required, port: must be positive"; with an empty list it is the prefix alone, with its
     * trailing space.
     */
    private String makeErrorMessage(ConfigurationItem ci) {
        StringBuilder builder = new StringBuilder("Validation errors. ");

        // isFirst stops a comma from being added before the first entry.
        boolean isFirst = true;
        for (ValidationMessage validationMessage : ci.get$validationMessages()) {
            if (!isFirst) {
                builder.append(", ");
            }
            builder.append(validationMessage.getPropertyName()).append(": ").append(validationMessage.getMessage());
            isFirst = false;
        }
        return builder.toString();
    }
}
