/*
 * Serves type descriptors read from the static DescriptorRegistry. The list endpoint drops virtual
 * descriptors, optionally keeps only a given type and the descriptors listing it among their
 * superclasses, and sorts the result by type name. The single-type endpoint returns the registry's
 * descriptor directly, without the virtual filter.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Controller
@Path("/api/internal/metadata")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@NoCache
public class MetadataController {

    private static final Logger LOG = LoggerFactory.getLogger(MetadataController.class);

    /**
     * Used only by the list endpoint, so findDescriptor can still return a virtual descriptor.
     */
    private static final Predicate<Descriptor> NO_VIRTUAL_TYPES = new Predicate<Descriptor>() {
        public boolean apply(final Descriptor input) {
            return !input.isVirtual();
        }
    };

    @GET
    @Path("type")
    public List<Descriptor> listDescriptors(@QueryParam("superType") Type type) {
        // Copied into a new list on each call, so filtering and sorting never touch the registry's
        // own collection.
        ArrayList<Descriptor> descriptors = Lists.newArrayList(Collections2.filter(DescriptorRegistry.getDescriptors(), NO_VIRTUAL_TYPES));
        LOG.debug("findDescriptor: {}", type);

        List<Descriptor> result = new ArrayList<>();
        if (type == null) {
            result.addAll(descriptors);
        } else {
            // Keeps the type itself and every descriptor whose superclasses include it; a
            // superType of X returns X's descriptor plus all of its descendants.
            result.addAll(descriptors.stream().filter(descriptor -> descriptor.getType().equals(type) || descriptor.getSuperClasses().contains(type)).collect(Collectors.toList()));
        }
        // Plain String comparison of type names, so the order is case-sensitive.
        Collections.sort(result, (o1, o2) -> o1.getType().getName().compareTo(o2.getType().getName()));
        return result;
    }

    @GET
    @Path("type/{type}")
    public Descriptor findDescriptor(@PathParam("type") Type type) {
        LOG.debug("findDescriptor: {}", type);
        return DescriptorRegistry.getDescriptor(type);
    }

}
