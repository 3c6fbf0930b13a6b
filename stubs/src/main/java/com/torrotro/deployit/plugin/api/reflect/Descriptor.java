// Stand-in for the platform's CI type descriptor: only the members this project calls.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one CI type, from a @Metadata class or from the type-definition resource. Supertypes
 * and inherited properties are looked up in the registry on first use.
 */
public class Descriptor {
    private final Type type;
    private final Type superType;
    private final Class<? extends ConfigurationItem> javaClass;
    private final String label;
    private final String description;
    private final boolean virtual;
    private final Metadata.ConfigurationItemRoot root;
    private final List<PropertyDescriptor> ownProperties;
    private final List<Map<String, Object>> propertyDefinitions;
    private Map<String, PropertyDescriptor> properties;

    Descriptor(Type type, Type superType, Class<? extends ConfigurationItem> javaClass, String label, String description,
               boolean virtual, Metadata.ConfigurationItemRoot root, List<PropertyDescriptor> ownProperties,
               List<Map<String, Object>> propertyDefinitions) {
        this.type = type;
        this.superType = superType;
        this.javaClass = javaClass;
        this.label = label == null || label.isEmpty() ? type.getName() : label;
        this.description = description == null ? "" : description;
        this.virtual = virtual;
        this.root = root;
        this.ownProperties = ownProperties;
        this.propertyDefinitions = propertyDefinitions;
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVirtual() {
        return virtual;
    }

    /**
     * A type defined without a root takes that of its supertype.
     */
    public Metadata.ConfigurationItemRoot getRoot() {
        if (root == null) {
            return superType == null ? Metadata.ConfigurationItemRoot.NESTED : superType.getDescriptor().getRoot();
        }
        return root;
    }

    /**
     * All supertypes, nearest first.
     */
    public List<Type> getSuperClasses() {
        List<Type> supers = new ArrayList<>();
        for (Type t = superType; t != null; t = t.getDescriptor().superType) {
            supers.add(t);
        }
        return supers;
    }

    /**
     * The class of this type, or of its nearest ancestor that has a class.
     */
    public Class<? extends ConfigurationItem> getJavaClass() {
        return javaClass != null ? javaClass : superType.getDescriptor().getJavaClass();
    }

    public synchronized Collection<PropertyDescriptor> getPropertyDescriptors() {
        if (properties == null) {
            Map<String, PropertyDescriptor> all = new LinkedHashMap<>();
            if (superType != null) {
                for (PropertyDescriptor pd : superType.getDescriptor().getPropertyDescriptors()) all.put(pd.getName(), pd);
            }
            for (PropertyDescriptor pd : ownProperties) all.put(pd.getName(), pd);
            for (Map<String, Object> def : propertyDefinitions) {
                String name = (String) def.get("name");
                PropertyDescriptor inherited = all.get(name);
                PropertyDescriptor pd;
                if (inherited != null && def.get("kind") == null) {
                    pd = inherited.copy();
                } else {
                    pd = new PropertyDescriptor(type, name, PropertyKind.valueOf(String.valueOf(def.getOrDefault("kind", "STRING"))), null, null);
                    pd.update(null, null, null, true, false);
                }
                pd.update((String) def.get("label"), (String) def.get("description"), (String) def.get("category"),
                        (Boolean) def.get("required"), (Boolean) def.get("hidden"));
                if (def.containsKey("default")) {
                    pd.setDefaultText(defaultText(def.get("default")));
                }
                all.put(name, pd);
            }
            properties = all;
        }
        return Collections.unmodifiableCollection(properties.values());
    }

    /**
     * A default may be written as text, a boolean or number, a list ("a,b") or an object ("k:v,...").
     */
    private static String defaultText(Object value) {
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object each : (Collection<?>) value) sb.append(sb.length() == 0 ? "" : ",").append(each);
            return sb.toString();
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
            return sb.toString();
        }
        return value == null ? null : String.valueOf(value);
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        getPropertyDescriptors();
        return properties.get(name);
    }

    /**
     * Creates the class of this type (or its nearest class), sets id and type and applies every
     * default.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        try {
            java.lang.reflect.Constructor<? extends ConfigurationItem> constructor = getJavaClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            ConfigurationItem item = constructor.newInstance();
            item.setId(id);
            ((BaseConfigurationItem) item).setType(type);
            for (PropertyDescriptor pd : getPropertyDescriptors()) {
                Object defaultValue = pd.getDefaultValue();
                if (defaultValue != null) {
                    pd.set(item, defaultValue);
                }
            }
            return (T) item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + type, e);
        }
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
