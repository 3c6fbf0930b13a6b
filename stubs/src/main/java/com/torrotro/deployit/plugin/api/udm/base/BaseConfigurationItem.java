// Stand-in for the platform's base configuration item: only the members this project calls.
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Properties that only a type definition declares live in a map; equality and order are by id.
 */
@Metadata(virtual = true, description = "Base type of all configuration items.")
public class BaseConfigurationItem implements ConfigurationItem, Comparable<BaseConfigurationItem> {
    protected String id;
    protected Type type = Type.valueOf(getClass());
    private String $token;
    private List<ValidationMessage> $validationMessages = new ArrayList<>();
    private final Map<String, Object> syntheticProperties = new HashMap<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * The last segment of the id.
     */
    @Override
    public String getName() {
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(name);
        return (T) (pd == null ? syntheticProperties.get(name) : pd.get(this));
    }

    @Override
    public void setProperty(String name, Object value) {
        PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(name);
        if (pd == null) {
            syntheticProperties.put(name, value);
        } else {
            pd.set(this, value);
        }
    }

    @Override
    public boolean hasProperty(String name) {
        return type.getDescriptor().getPropertyDescriptor(name) != null || syntheticProperties.containsKey(name);
    }

    public Object getSyntheticProperty(String name) {
        return syntheticProperties.get(name);
    }

    public void setSyntheticProperty(String name, Object value) {
        syntheticProperties.put(name, value);
    }

    @Override
    public String get$token() {
        return $token;
    }

    @Override
    public void set$token(String token) {
        this.$token = token;
    }

    @Override
    public List<ValidationMessage> get$validationMessages() {
        return $validationMessages;
    }

    @Override
    public void set$validationMessages(List<ValidationMessage> messages) {
        this.$validationMessages = messages;
    }

    @Override
    public int compareTo(BaseConfigurationItem o) {
        return id == null ? (o.id == null ? 0 : -1) : o.id == null ? 1 : id.compareTo(o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseConfigurationItem && id != null && id.equals(((BaseConfigurationItem) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return type + "[" + id + "]";
    }
}
