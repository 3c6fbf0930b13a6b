/*
 * Turns a LicenseInstallationFailedException into a 503 Service Unavailable JSON reply with the
 * exception's message and the code license.installation.failed, writing nothing to the log.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallationFailedException;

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
public class LicenseInstallationFailedExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<LicenseInstallationFailedException> {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseInstallationFailedExceptionMapper.class);

    public Response toResponse(LicenseInstallationFailedException e) {
        Map<String, Object> json = getBaseResponse();
        json.put(MESSAGE, e.getMessage());
        // 503 marks a failing service rather than a bad request, unlike the 402 sent for an
        // exceeded license count.
        json.put(STATUS, 503);
        json.put(ERROR_CODE, "license.installation.failed");

        return Response.status(503).type(MediaType.APPLICATION_JSON).entity(json).build();
    }
}
