/*
 * Answers a GET on the es path with 200 when HealthService reports Elasticsearch as consistent and
 * 500 otherwise, both with no body.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.xltest.service.HealthService;

import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/health")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class HealthController {

    private static final Logger LOG = LoggerFactory.getLogger(HealthController.class);
    private final HealthService healthService;

    @Autowired
    public HealthController(HealthService healthService) {
        // requireNonNull makes a missing HealthService fail at construction with
        // NullPointerException rather than on the first request.
        this.healthService = Objects.requireNonNull(healthService);
    }

    @GET
    @Path("es")
    public Response healthCheck() {
        if(healthService.isElasticSearchConsistent()) {
            return Response.ok().build();
        } else {
            return Response.serverError().build();
        }
    }

}
