// Stand-in for the platform's CI type annotation: only the members this project calls.
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Metadata {
    String label() default "";

    String description() default "";

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    boolean versioned() default true;

    boolean virtual() default false;

    enum ConfigurationItemRoot {
        CONFIGURATION("Configuration"), INFRASTRUCTURE("Infrastructure"), NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
