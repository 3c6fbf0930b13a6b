/*
 * Reads a JSON request body into a ConfigurationItem. extractJsonMapString cuts the first
 * brace-balanced object from the stream, and readFrom fills in defaults for id and type and checks
 * a Project's title. discardUnknownProperties then drops keys the CI type does not declare, before
 * a CiJsonReader and a PasswordEncryptingCiConverter build the item. References are resolved
 * against the injected Repository only after conversion succeeds.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.json.CiJsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Provider
@Consumes("application/json")
public class CiJsonMessageBodyReader implements MessageBodyReader<ConfigurationItem> {
    /**
     * Used only by readFrom, to resolve references after each conversion.
     */
    private Repository repository;
    private static final Logger LOG = LoggerFactory.getLogger(CiJsonMessageBodyReader.class);

    @Autowired
    public CiJsonMessageBodyReader(Repository repository) {
        this.repository = repository;
    }

    public boolean isReadable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // For a parameterized collection type, the first type argument is checked instead, so a
        // collection of CIs is accepted too; a raw collection is checked as itself and is
        // rejected.
        if (Collection.class.isAssignableFrom(aClass) && type instanceof ParameterizedType) {
            aClass = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return ConfigurationItem.class.isAssignableFrom(aClass);
    }

    public ConfigurationItem readFrom(
            Class<ConfigurationItem> ciClass,
            Type type,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders,
            InputStream entityStream) throws IOException, WebApplicationException {
        // A new converter is made for each call, and readCi and then resolveReferences are called
        // on this same instance, in that order.
        final ConfigurationItemConverter converter = new PasswordEncryptingCiConverter();
        String jsonAsString = "";
        JSONObject json;
        CiJsonReader reader;
        try {

            jsonAsString = extractJsonMapString(new InputStreamReader(entityStream, StandardCharsets.UTF_8));

            json = new JSONObject(jsonAsString);
            // Example: a Project body {"title":"Demo"} becomes
            // {"title":"Demo","id":"","type":"xlt.Project"}; a body that already has an id or type
            // keeps its own values.
            if (!json.has("id")) {
                json.put("id", "");
            }
            // Test specifications sent without a type default to the passive kind.
            if (BaseTestSpecification.class.isAssignableFrom(ciClass) && !json.has("type")) {
                json.put("type", "xlt.PassiveTestSpecification");
            }
            if (Project.class.isAssignableFrom(ciClass)) {
                // A missing or empty title throws IllegalArgumentException; it is not a
                // JSONException, so the catch below does not turn it into a 500.
                if (!json.has("title") || json.get("title").equals("")) {
                    throw new IllegalArgumentException("The title cannot be empty");
                }
                if (!json.has("type")) {
                    json.put("type", "xlt.Project");
                }
            }

            // This runs after the type defaults are set, so a body sent without a type is still
            // filtered against its default type; other CIs without a type are not filtered.
            discardUnknownProperties(json);
            reader = new CiJsonReader(json);
        } catch (JSONException e) {
            // The body may hold passwords, and the exception's message quotes it whole, so neither
            // is logged or passed on: only the position is logged.
            LOG.error("Unable to parse the request body as JSON at character {}", e.getColumn());
            throw new WebApplicationException("Unable to parse the request body as JSON", 500);
        }

        final ConfigurationItem result;
        try {
            result = converter.readCi(reader);
        } catch (IllegalArgumentException e) {
            // Only a fixed message is logged, without the JSON; the cause is rethrown wrapped in a
            // new IllegalArgumentException.
            LOG.error("Conversion error. Can't handle mapping this json to a CI");
            throw new IllegalArgumentException(e);
        }

        // Reached only when readCi succeeded, so references are never resolved for a failed
        // conversion.
        converter.resolveReferences(repository);
        return result;

    }

    /**
     * The first character must be '{', with no leading whitespace allowed. Trace for {"a":"}"}:
     * the quote marks set inString, so the inner } leaves the level at 1, and the last } takes it
     * to 0 and ends the loop. A backslash makes the next character be copied without being
     * interpreted, so \" inside a string does not end it. Any characters after the closing brace
     * stay unread in the reader.
     */
    public static String extractJsonMapString(Reader reader) throws IOException {
        // reads a single brace-balanced object, ignoring braces inside quoted strings
        int readInt = reader.read();
        char current = (char) readInt;
        // Counts open braces; it starts at 1 because the opening brace is consumed before the
        // loop.
        int level = 1;
        boolean inString = false;
        boolean escaping = false;
        StringBuilder sb = new StringBuilder();
        if (current != '{') {
            throw new IllegalArgumentException("Expecting '{' in json map");
        }
        sb.append(current);
        do {
            readInt = reader.read();
            if (readInt == -1) {
                throw new IllegalArgumentException("Unexpected end of stream");
            }
            current = (char) readInt;
            sb.append(current);
            if (escaping) {
                escaping = false;
            } else {
                switch (current) {
                    case '"':
                        inString = !inString;
                        break;
                    case '\\':
                        escaping = true;
                        break;
                    case '{':
                        if (!inString) {
                            level++;
                        }
                        break;
                    case '}':
                        if (!inString) {
                            level--;
                        }
                        break;
                    default:
                    // ignore
                }
            }
        } while (level > 0 && readInt != -1);
        return sb.toString();
    }

    /**
     * Looks the type up by its "type" value and removes every key except id, type, keys starting
     * with "$" and the type's declared property names, logging a warning for each removed key.
     * Example: if a type declares only "title", then
     * {"id":"","type":"t","title":"x","$ref":"y","color":"red"} loses only "color". A
     * JSONException is logged, and the object keeps whatever removals were done by then.
     */
    private void discardUnknownProperties(final JSONObject json) {
        try {
            if (json.has("type")) {

                final com.torrotro.deployit.plugin.api.reflect.Type type =
                        com.torrotro.deployit.plugin.api.reflect.Type.valueOf(json.getString("type"));

                Collection<String> validPropertyNames = Collections2.transform(type.getDescriptor().getPropertyDescriptors(), new Function<PropertyDescriptor, String>() {
                    @Override
                    public String apply(final PropertyDescriptor propertyDescriptor) {
                        return propertyDescriptor.getName();
                    }
                });


                // The key iterator is copied into a list and the filtered view reads that copy, so
                // removing keys from json in the loop below does not disturb the view.
                Collection<String> unknownKeys = Collections2.filter(Lists.newArrayList(json.keys()), new Predicate<String>() {
                    @Override
                    public boolean apply(String jsonKey) {
                        return !jsonKey.equals("id")
                                && !jsonKey.equals("type")
                                && !jsonKey.startsWith("$")
                                && !validPropertyNames.contains(jsonKey);
                    }
                });

                for (String unknownKey : unknownKeys) {
                    LOG.warn("Unknown property [{}] found in type [{}]. It will be discarded before saving the CI!", unknownKey, type);
                    json.remove(unknownKey);
                }

            }
        } catch (JSONException e) {
            LOG.error("Exception while discarding unknown properties", e);
        }
    }

}
