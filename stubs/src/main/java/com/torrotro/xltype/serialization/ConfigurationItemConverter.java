// Stand-in for the platform's CI converter: only the members this project calls.
package com.torrotro.xltype.serialization;

import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Reads CIs from a CiReader and writes them as JSON. References (ids) found while reading are kept
 * until resolveReferences: an id read in the same conversion gives that CI, any other is read from
 * the repository.
 */
public class ConfigurationItemConverter {
    private final Map<String, ConfigurationItem> readItems = new LinkedHashMap<>();
    private final List<Reference> references = new ArrayList<>();

    public ConfigurationItem readCi(CiReader reader) {
        if (reader.getType() == null) {
            throw new SerializationException("The configuration item has no type");
        }
        Descriptor descriptor = DescriptorRegistry.getDescriptor(reader.getType());
        ConfigurationItem ci = descriptor.newInstance(Strings.nullToEmpty(reader.getId()));
        ci.set$token(reader.getToken());
        if (!ci.getId().isEmpty()) {
            readItems.put(ci.getId(), ci);
        }
        for (String name : reader.getPropertyNames()) {
            PropertyDescriptor pd = descriptor.getPropertyDescriptor(name);
            if (pd != null) {
                readValue(ci, pd, reader.getValue(name));
            }
        }
        return ci;
    }

    private void readValue(ConfigurationItem ci, PropertyDescriptor pd, Object value) {
        switch (pd.getKind()) {
            case CI:
            case SET_OF_CI:
            case LIST_OF_CI:
                List<Object> elements = new ArrayList<>();
                for (Object each : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                    if (each instanceof CiReader) {
                        ConfigurationItem nested = readCi((CiReader) each);
                        if (pd.isAsContainment()) {
                            setParent(nested, ci);
                        }
                        elements.add(nested);
                    } else if (each != null && !each.toString().isEmpty()) {
                        elements.add(each.toString());
                    }
                }
                references.add(new Reference(ci, pd, elements));
                break;
            case DATE:
                pd.set(ci, value instanceof Number ? new Date(((Number) value).longValue()) : value == null ? null : DateTime.parse(value.toString()).toDate());
                break;
            case INTEGER:
                pd.set(ci, value instanceof Number ? ((Number) value).intValue() : value == null ? null : value.toString());
                break;
            case MAP_STRING_STRING:
                pd.set(ci, value instanceof CiReader ? ((CiReader) value).asMap() : value);
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                if (value instanceof List) {
                    List<String> strings = new ArrayList<>();
                    for (Object each : (List<?>) value) {
                        strings.add(String.valueOf(each));
                    }
                    pd.set(ci, strings);
                } else {
                    pd.set(ci, value == null ? null : value.toString());
                }
                break;
            case BOOLEAN:
                pd.set(ci, value instanceof Boolean ? value : value == null ? null : value.toString());
                break;
            default:
                pd.set(ci, value == null ? null : value.toString());
        }
    }

    /** Points the child's parent-pointer property (a containment CI property) at the parent. */
    private static void setParent(ConfigurationItem child, ConfigurationItem parent) {
        for (PropertyDescriptor pd : child.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isAsContainment() && pd.getKind() == PropertyKind.CI
                    && (pd.getReferencedType() == null || parent.getType().instanceOf(pd.getReferencedType()))) {
                pd.set(child, parent);
            }
        }
    }

    public void resolveReferences(Repository repository) {
        for (Reference reference : references) {
            List<ConfigurationItem> resolved = new ArrayList<>();
            for (Object element : reference.elements) {
                if (element instanceof ConfigurationItem) {
                    resolved.add((ConfigurationItem) element);
                } else if (readItems.containsKey(element)) {
                    resolved.add(readItems.get(element));
                } else {
                    try {
                        resolved.add(repository.read((String) element));
                    } catch (NotFoundException e) {
                        throw new SerializationException("Property " + reference.property.getName() + " of " + reference.item.getId()
                                + " refers to " + element + ", which does not exist", e);
                    }
                }
            }
            if (reference.property.getKind() == PropertyKind.CI) {
                reference.property.set(reference.item, resolved.isEmpty() ? null : resolved.get(0));
            } else {
                reference.property.set(reference.item, resolved);
            }
        }
        references.clear();
    }

    /**
     * Writes the CI as one JSON object. CIs it refers to are nested objects down to the given
     * depth and ids below it; the parent pointer of a contained CI is left out (its id says it).
     */
    public void writeCi(ConfigurationItem ci, JsonWriter writer, int depth) {
        writer.object();
        writer.key("id").value(ci.getId());
        writer.key("type").value(ci.getType().toString());
        if (ci.get$token() != null) {
            writer.key("$token").value(ci.get$token());
        }
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isAsContainment() && pd.getKind() == PropertyKind.CI) {
                continue;
            }
            writer.key(pd.getName());
            writeValue(pd.get(ci), writer, depth);
        }
        writer.endObject();
    }

    private void writeValue(Object value, JsonWriter writer, int depth) {
        if (value instanceof ConfigurationItem) {
            if (depth > 0) {
                writeCi((ConfigurationItem) value, writer, depth - 1);
            } else {
                writer.value(((ConfigurationItem) value).getId());
            }
        } else if (value instanceof Collection) {
            writer.array();
            for (Object each : (Collection<?>) value) {
                writeValue(each, writer, depth);
            }
            writer.endArray();
        } else if (value instanceof Map) {
            writer.object();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writer.key(String.valueOf(entry.getKey())).value(entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
            writer.endObject();
        } else if (value instanceof Date) {
            writer.value(new DateTime(value).toString());
        } else if (value instanceof Enum) {
            writer.value(((Enum<?>) value).name());
        } else {
            writer.value(value);
        }
    }

    private static class Reference {
        final ConfigurationItem item;
        final PropertyDescriptor property;
        final List<Object> elements;

        Reference(ConfigurationItem item, PropertyDescriptor property, List<Object> elements) {
            this.item = item;
            this.property = property;
            this.elements = elements;
        }
    }
}
