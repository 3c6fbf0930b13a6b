// Stand-in for the platform's CI validator: only the members this project calls.
package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Checks that every required, visible property of a CI is set (not null, not an empty string). Containment
 * properties are left out: the repository takes them from the id and the node tree.
 */
@Component
public class Validator {

    public void validateCi(ConfigurationItem ci) {
        List<ValidationMessage> messages = new ArrayList<>();
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            if (pd.isRequired() && !pd.isHidden() && !pd.isAsContainment() && (value == null || "".equals(value))) {
                messages.add(ValidationMessage.error(ci.getId(), pd.getName(), "Value is required"));
            }
        }
        ci.set$validationMessages(messages);
        if (!messages.isEmpty()) {
            ValidationsFailedException exception = new ValidationsFailedException(ci);
            for (ValidationMessage message : messages) {
                exception.messages.add(message.toString());
            }
            throw exception;
        }
    }

    /**
     * Messages added to an exception about a CI are also added to the CI's validation messages.
     */
    public static class ValidationsFailedException extends RuntimeException {
        private final Object entity;
        private final List<String> messages = new ArrayList<>();

        public ValidationsFailedException(Object entity) {
            this.entity = entity;
        }

        public ValidationsFailedException add(String messageTemplate, Object... params) {
            String message = params.length == 0 ? messageTemplate : String.format(messageTemplate, params);
            messages.add(message);
            if (entity instanceof ConfigurationItem) {
                ConfigurationItem ci = (ConfigurationItem) entity;
                List<ValidationMessage> ciMessages = new ArrayList<>(ci.get$validationMessages() == null
                        ? new ArrayList<ValidationMessage>() : ci.get$validationMessages());
                ciMessages.add(ValidationMessage.error(ci.getId(), "", message));
                ci.set$validationMessages(ciMessages);
            }
            return this;
        }

        public boolean hasEntity() {
            return entity != null;
        }

        public Object getEntity() {
            return entity;
        }

        @Override
        public String getMessage() {
            return "Validation failed for " + entity + ": " + String.join(", ", messages);
        }
    }
}
