// Stand-in for the platform's validation message: only the members this project calls.
package com.torrotro.deployit.plugin.api.validation;

public class ValidationMessage {
    public enum Level { ERROR, WARNING }

    private final String ciId;
    private final String propertyName;
    private final String message;
    private final Level level;

    public ValidationMessage(String ciId, String propertyName, String message, Level level) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
        this.level = level;
    }

    public static ValidationMessage error(String ciId, String propertyName, String message) {
        return new ValidationMessage(ciId, propertyName, message, Level.ERROR);
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return ciId + "." + propertyName + ": " + message;
    }
}
