/*
 * Lists every qualification type by returning whatever QualificationService.getAllQualifications
 * yields as a 200 JSON entity, with no filtering or paging in this class.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.xltest.service.QualificationService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/qualificationtypes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class QualificationTypesController {
    private QualificationService qualificationService;

    @Autowired
    public QualificationTypesController(QualificationService qualificationService) {
        this.qualificationService = qualificationService;
    }

    @Path("/")
    @GET
    public Response getQualificationTypes() {
        // The entity is serialized as it is, so its shape is decided by the service's return type.
        return Response.status(200).entity(qualificationService.getAllQualifications()).build();
    }
}
