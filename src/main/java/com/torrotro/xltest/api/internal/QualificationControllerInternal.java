/*
 * Lists the names of the qualification types registered in the descriptor registry as a JSON array
 * of strings, optionally narrowed to one category. getAll collects the registered subtypes of the
 * xlt.Qualification descriptor and drops the virtual ones. It then applies the predicate built by
 * byCategory to each remaining type before writing its name into the array.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Collection;
import java.util.function.Predicate;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/qualifications")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class QualificationControllerInternal {

    @GET
    @Path("/")
    public Response getAll(@QueryParam("category") String category) throws JSONException {

        String genericQualification = "xlt.Qualification";
        Descriptor genericQualificationDescriptor = DescriptorRegistry.getDescriptor(genericQualification);
        Collection<Type> subtypes = DescriptorRegistry.getSubtypes(genericQualificationDescriptor.getType());
        JSONArray json = new JSONArray();

        // Virtual descriptors are skipped so only non-virtual qualification types are returned; an
        // empty result still yields a 200 response with [].
        subtypes.stream()
                .filter(eachQualificationType -> !eachQualificationType.getDescriptor().isVirtual())
                .filter(byCategory(category))
                .forEach(eachQualificationType -> json.put(eachQualificationType.toString()));

        return Response.ok(json.toString()).build();
    }

    private Predicate<Type> byCategory(String category) {
        return (Type eachQualificationType) -> {
            // A missing or empty category query parameter disables filtering, so every non-virtual
            // subtype is returned.
            if (Strings.isNullOrEmpty(category)) {
                return true;
            }
            PropertyDescriptor propertyDescriptor = eachQualificationType.getDescriptor().getPropertyDescriptor("applicableCategories");
            // Types that declare no applicableCategories property never match a given category.
            if (propertyDescriptor == null) {
                return false;
            }
            Object defaultValue = propertyDescriptor.getDefaultValue();
            // Only the property's default value is consulted: for category functional and a
            // default of [functional, performance] the type is kept, while a non-collection
            // default is rejected.
            return (defaultValue instanceof Collection) && ((Collection<String>) defaultValue).contains(category);
        };
    }
}
