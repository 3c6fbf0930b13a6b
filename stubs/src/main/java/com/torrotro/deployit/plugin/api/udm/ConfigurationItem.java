// Stand-in for the platform's configuration item interface: only the members this project calls.
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

public interface ConfigurationItem {
    String getId();

    void setId(String id);

    String getName();

    Type getType();

    <T> T getProperty(String name);

    void setProperty(String name, Object value);

    boolean hasProperty(String name);

    String get$token();

    void set$token(String token);

    List<ValidationMessage> get$validationMessages();

    void set$validationMessages(List<ValidationMessage> messages);
}
