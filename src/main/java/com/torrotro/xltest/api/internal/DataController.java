/*
 * Exposes generic listing, read, create, update, move and delete operations over configuration
 * items, with no type-specific handling. Listing builds SearchParameters from the optional type
 * and depth query strings. Create normalizes and checks the id through JcrUtils. It then gathers
 * nested CI-valued properties that are not yet stored, validates the top item and creates
 * everything in one call. An item that already exists is mapped to 409. Update logs each property,
 * masks passwords, and answers 409 when the path id and the body id differ.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.utils.JcrUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Resource to directly access the Configuration Item data inside XLT, no magic!
 */
@Controller
@Path("/api/internal/data")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class DataController {

    private static final Logger LOG = LoggerFactory.getLogger(DataController.class.getName());
    private RepositoryService repository;
    private Validator validator;

    @Autowired
    public DataController(RepositoryService repository, Validator validator) {
        this.repository = repository;
        this.validator = validator;
    }

    @GET
    @Path("/")
    public Collection<BaseConfigurationItem> getAll(@QueryParam("type") String type, @QueryParam("depth") String depth) {
        SearchParameters query = new SearchParameters();

        if (depth != null) {
            try{
                // Any parse failure, for example depth "abc", is turned into an
                // IllegalArgumentException with a readable message.
                query.setDepth(Integer.parseInt(depth));
            } catch (Exception e) {
                throw new IllegalArgumentException("Depth parameter must be in an integer");
            }
        }

        if (type != null) {
            query.setType(Type.valueOf(type));
        }

        // With neither parameter given, the query is sent with its default settings.
        return repository.listEntities(query);
    }

    @GET
    @Path("/{id:.+}")
    public BaseConfigurationItem get(@PathParam("id") String id) {
        LOG.info("reading item with id: " + id);
        return repository.read(id);
    }

    @PUT
    @Path("/{id:.+}")
    public Response update(@PathParam("id") String id, BaseConfigurationItem item) {
        LOG.info("update item with id: " + item.getId());
        // On an id mismatch nothing is written, and the item is echoed back with 409.
        if (id.equals(item.getId())) {
            for (PropertyDescriptor p : item.getType().getDescriptor().getPropertyDescriptors()) {
                String name = p.getName();
                Object value = p.get(item);
                // Password properties are logged as asterisks so their values never reach the log.
                LOG.info("set property " + name + " to value: " + (p.isPassword() ? "********" : String.valueOf(value)));
            }

            repository.createOrUpdate(item);
            // This path answers 201 whether the item was new or already existed.
            return Response.status(201)
                    .entity(item)
                    .build();
        }

        return Response.status(409).entity(item).build();
    }

    @POST
    @Path("/")
    public Response create(BaseConfigurationItem item) {
        LOG.info("create item with id: {}", item.getId());
        // The prefix is added before validation and before children are collected, so both see the
        // final id.
        JcrUtils.addPrefixIfNeeded(item);
        JcrUtils.validateJcrId(item);

        final List<ConfigurationItem> toBeCreatedItems = new ArrayList<>();
        toBeCreatedItems.add(item);

        searchForNestedToBeCreatedCis(item, toBeCreatedItems);

        // Only the top item goes through the validator; the nested children gathered above are
        // created without it.
        validator.validateCi(item);
        try {
            // All collected items are created in one call, with descendants placed before the item
            // that references them.
            repository.create(toBeCreatedItems.toArray(new ConfigurationItem[toBeCreatedItems.size()]));
            return Response.status(201)
                    .entity(item)
                    .build();
        } catch (ItemAlreadyExistsException e) {
            return Response.status(409).entity(item).build();
        }
    }

    @GET
    @Path("/move/{id:.+}")
    public Response move(@PathParam("id") String id, @QueryParam("newId") String newId) {
        repository.move(id, newId);
        return Response.status(204)
                .build();
    }

    /**
     * Recursively prepends each CI-valued property that is not yet stored, together with its own
     * unstored children. For example, A referencing B, which references C, turns [A] into [B, A]
     * and then [C, B, A]. A child that already exists is skipped along with its whole subtree.
     */
    private void searchForNestedToBeCreatedCis(ConfigurationItem item, List<ConfigurationItem> toBeCreatedCis) {
        for (final PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.getKind() == PropertyKind.CI) {
                final ConfigurationItem child = item.getProperty(property.getName());
                if (child != null && !repository.exists(child.getId())) {
                    toBeCreatedCis.add(0, child);
                    searchForNestedToBeCreatedCis(child, toBeCreatedCis);
                }
            }
        }
    }

    @DELETE
    @Path("/{id:.+}")
    @Consumes(MediaType.WILDCARD)
    public Response delete(@PathParam("id") String id) {
        LOG.info("delete item with id: " + id);
        repository.delete(id);
        // Delete answers 200 with an empty body.
        return Response.ok().build();
    }
}
