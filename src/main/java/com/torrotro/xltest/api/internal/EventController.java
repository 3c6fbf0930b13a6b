/*
 * Reads single events and updates their tags over JSON. findEvent turns the event into a string
 * with a ListOfEventsWriter kept on the controller, and returns that string as the body.
 * updateTags loads the event, merges the posted map into it through updateWithProperties and saves
 * it back.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.serialize.ListOfEventsWriter;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/events")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class EventController {

    private static final Logger LOG = LoggerFactory.getLogger(EventController.class);
    private final EventRepository eventRepository;
    /**
     * One writer instance is created with the controller and reused by every findEvent call.
     */
    private final ListOfEventsWriter serializer = new ListOfEventsWriter();

    @Autowired
    public EventController(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    @GET
    @Path("/{eventId:.+}")
    public Response findEvent(@PathParam("eventId") String eventId) throws JSONException {
        Event event = eventRepository.findById(eventId);
        // The event is serialized by hand instead of by the JAX-RS provider, and the resulting
        // string is sent as the entity.
        String serializedEvent = serializer.toJson(event);
        return Response.status(200).entity(serializedEvent).build();
    }

    @POST
    @Path("/{eventId:.+}/tags/")
    public Response updateTags(@PathParam("eventId") String eventId, Map<String, Object> tags ) {
        LOG.debug("Updating event {} with tags {}.", eventId, tags);
        Event event = eventRepository.findById(eventId);
        event.updateWithProperties(tags);
        eventRepository.update(event, true);
        // A tag update answers 204 with no body.
        return Response.status(204).build();
    }

}
