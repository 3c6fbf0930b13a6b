/*
 * Writes a LicenseInfo as a JSON object with two keys. Output and error mapping come from
 * BasicMessageBodyWriter, and isWriteable selects this writer for LicenseInfo and its subclasses.
 */
package com.torrotro.xltest.serialize;

import com.torrotro.xltest.domain.LicenseInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;
import org.springframework.stereotype.Component;

@Produces("application/json")
@Provider
@Component
public class LicenseInfoWriter extends BasicMessageBodyWriter<LicenseInfo> {

    @Override
    protected void writeJson(LicenseInfo instance, JSONWriter writer) throws JSONException {
        writer.object();
        {
            writer.key("license").value(instance.getLicense());
            writer.key("licensed_to").value(instance.getLicensedTo());
        }
        writer.endObject();
    }

    public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        return LicenseInfo.class.isAssignableFrom(aClass);
    }
}
