// Stand-in for the platform's CI property descriptor: only the members this project calls.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A property backed by a field of the CI's class, or (when only a type definition declares it)
 * by the CI's map of synthetic properties. The default is kept as text and typed by kind on each
 * read, so every instance gets its own collection.
 */
public class PropertyDescriptor implements Cloneable {
    private final Type declaringType;
    private final String name;
    private final PropertyKind kind;
    private final Field field;
    private final Type referencedType;
    private String label;
    private String description;
    private String category;
    private boolean required;
    private boolean hidden;
    private boolean asContainment;
    private Property.Size size = Property.Size.DEFAULT;
    private String defaultText;

    PropertyDescriptor(Type declaringType, String name, PropertyKind kind, Field field, Type referencedType) {
        this.declaringType = declaringType;
        this.name = name;
        this.kind = kind;
        this.field = field;
        this.referencedType = referencedType;
        this.label = name;
        this.category = "Common";
        this.description = "";
    }

    static PropertyDescriptor fromField(Type declaringType, Field field) {
        Property p = field.getAnnotation(Property.class);
        PropertyKind kind = kindOf(field);
        Class<?> referenced = kind == PropertyKind.CI ? field.getType() : elementClass(field);
        PropertyDescriptor pd = new PropertyDescriptor(declaringType, field.getName(), kind, field,
                ConfigurationItem.class.isAssignableFrom(referenced) ? Type.valueOf(referenced) : null);
        field.setAccessible(true);
        pd.update(p.label(), p.description(), p.category(), p.required(), p.hidden());
        pd.defaultText = p.defaultValue().isEmpty() && !pd.isCollection() ? null : p.defaultValue();
        pd.asContainment = p.asContainment();
        pd.size = p.size();
        return pd;
    }

    void update(String label, String description, String category, Boolean required, Boolean hidden) {
        if (label != null && !label.isEmpty()) this.label = label;
        if (description != null) this.description = description;
        if (category != null) this.category = category;
        if (required != null) this.required = required;
        if (hidden != null) this.hidden = hidden;
    }

    void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    PropertyDescriptor copy() {
        try {
            return (PropertyDescriptor) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PropertyKind kindOf(Field field) {
        Class<?> c = field.getType();
        if (c == boolean.class || c == Boolean.class) return PropertyKind.BOOLEAN;
        if (c == int.class || c == Integer.class) return PropertyKind.INTEGER;
        if (c == String.class) return PropertyKind.STRING;
        if (c.isEnum()) return PropertyKind.ENUM;
        if (Date.class.isAssignableFrom(c)) return PropertyKind.DATE;
        if (ConfigurationItem.class.isAssignableFrom(c)) return PropertyKind.CI;
        if (Map.class.isAssignableFrom(c)) return PropertyKind.MAP_STRING_STRING;
        boolean ofCi = ConfigurationItem.class.isAssignableFrom(elementClass(field));
        if (Set.class.isAssignableFrom(c)) return ofCi ? PropertyKind.SET_OF_CI : PropertyKind.SET_OF_STRING;
        if (Collection.class.isAssignableFrom(c)) return ofCi ? PropertyKind.LIST_OF_CI : PropertyKind.LIST_OF_STRING;
        throw new IllegalStateException("Unsupported property type " + c + " of " + field);
    }

    private static Class<?> elementClass(Field field) {
        java.lang.reflect.Type t = field.getGenericType();
        if (t instanceof ParameterizedType) {
            java.lang.reflect.Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) return (Class<?>) arg;
        }
        return Object.class;
    }

    private boolean isCollection() {
        return kind == PropertyKind.SET_OF_STRING || kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_STRING
                || kind == PropertyKind.LIST_OF_CI || kind == PropertyKind.MAP_STRING_STRING;
    }

    /**
     * Types text by this property's kind: "a,b" for sets and lists, "k:v,k2:v2" for maps.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object convert(String text) {
        if (text == null) return null;
        List<String> parts = new ArrayList<>();
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) parts.add(part.trim());
        }
        switch (kind) {
            case BOOLEAN: return Boolean.valueOf(text.trim());
            case INTEGER: return Integer.valueOf(text.trim());
            case ENUM: return field != null ? Enum.valueOf((Class<Enum>) field.getType(), text.trim()) : text;
            case DATE: return null;
            case SET_OF_STRING: return new LinkedHashSet<>(parts);
            case LIST_OF_STRING: return parts;
            case SET_OF_CI: return new LinkedHashSet<>();
            case LIST_OF_CI: return new ArrayList<>();
            case MAP_STRING_STRING:
                Map<String, String> map = new LinkedHashMap<>();
                for (String part : parts) {
                    int colon = part.indexOf(':');
                    map.put(colon < 0 ? part : part.substring(0, colon), colon < 0 ? "" : part.substring(colon + 1));
                }
                return map;
            case CI: return null;
            default: return text;
        }
    }

    public Object getDefaultValue() {
        return convert(defaultText);
    }

    public Object get(ConfigurationItem item) {
        if (field == null) {
            return ((BaseConfigurationItem) item).getSyntheticProperty(name);
        }
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text is typed by kind, and a collection is copied into the collection type of the kind.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void set(ConfigurationItem item, Object value) {
        if (value instanceof String && kind != PropertyKind.STRING) {
            value = convert((String) value);
        } else if (value instanceof Collection && (kind == PropertyKind.SET_OF_STRING || kind == PropertyKind.SET_OF_CI)) {
            value = new LinkedHashSet<>((Collection) value);
        } else if (value instanceof Collection && (kind == PropertyKind.LIST_OF_STRING || kind == PropertyKind.LIST_OF_CI)) {
            value = new ArrayList<>((Collection) value);
        }
        if (field == null) {
            ((BaseConfigurationItem) item).setSyntheticProperty(name, value);
            return;
        }
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(item, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public String getFqn() {
        return declaringType + "." + name;
    }

    public String getLabel() {
        return label;
    }

    public PropertyKind getKind() {
        return kind;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public boolean isAsContainment() {
        return asContainment;
    }

    public boolean isInspectionProperty() {
        return false;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isRequiredForInspection() {
        return false;
    }

    public boolean isPassword() {
        return false;
    }

    public boolean isTransient() {
        return false;
    }

    public Property.Size getSize() {
        return size;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<String> getEnumValues() {
        List<String> values = new ArrayList<>();
        if (field != null && field.getType().isEnum()) {
            for (Object constant : field.getType().getEnumConstants()) values.add(((Enum) constant).name());
        }
        return Collections.unmodifiableList(values);
    }

    @Override
    public String toString() {
        return getFqn() + " (" + kind + ")";
    }
}
