/*
 * Reads, creates and updates tags through TagsRepository over JSON. Create and update both accept
 * a generic configuration item that must actually be a Tag and write it through the repository.
 * They then read it back by id, so the response carries the stored state rather than the posted
 * object.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.Tag;
import com.torrotro.xltest.repository.TagsRepository;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/tags")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TagController {
    private static final Logger LOG = LoggerFactory.getLogger(TagController.class.getName());
    private final TagsRepository tagsRepository;

    @Autowired
    public TagController(TagsRepository tagsRepository) {
        this.tagsRepository = tagsRepository;
    }

    @GET
    @Path("/")
    public List<Tag> getTags() {
        return tagsRepository.getTags();
    }

    /**
     * The .+ template lets the id contain slashes, as the ids built in createTag do.
     */
    @GET
    @Path("/{id:.+}")
    public Tag getTag(@PathParam("id") String id) {
        return tagsRepository.getTag(id);
    }

    @POST
    @Path("/")
    public Response createTag(BaseConfigurationItem bciTag) {
        LOG.debug("createTag(): {}", bciTag);

        // The cast throws ClassCastException when the posted item is not a Tag.
        Tag tag = (Tag) bciTag;
        // Any client-supplied tag id and id are overwritten: the tag id is a fresh random UUID,
        // and the id places it under the tag directory as jcrDirectory/uuid.
        tag.setTagId(UUID.randomUUID().toString());
        tag.setId(Synthetic.TAG.jcrDirectory + "/" + tag.getTagId());

        tagsRepository.create(tag);
        ConfigurationItem read = tagsRepository.getTag(tag.getId());
        return Response.status(Response.Status.CREATED).entity(read).build();
    }

    @PUT
    @Path("/{id:.+}")
    public Response updateTag(@PathParam("id") String id, BaseConfigurationItem bciTag) {
        Tag tag = (Tag) bciTag;
        // A mismatch between the path id and the body id throws IllegalArgumentException before
        // validation or any write.
        Preconditions.checkArgument(id.equals(bciTag.getId()), String.format("Path variable id (%s) is not equal to the posted object id (%s).", id, bciTag.getId()));

        tag.validate();
        LOG.info("update item with id: " + tag.getId());
        if (id.equals(tag.getId())) {
            tagsRepository.update(tag);
            ConfigurationItem read = tagsRepository.getTag(tag.getId());
            // A successful update also answers 201 Created, carrying the re-read tag.
            return Response.status(Response.Status.CREATED).entity(read).build();
        }
        return Response.status(Response.Status.CONFLICT).build();
    }
}
