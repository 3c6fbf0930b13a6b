// Stand-in for the platform's CI property annotation: only the members this project calls.
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty defaultValue means "no default" for single values and "empty" for collections.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String label() default "";

    String description() default "";

    String defaultValue() default "";

    boolean required() default true;

    boolean hidden() default false;

    String category() default "Common";

    boolean asContainment() default false;

    Size size() default Size.DEFAULT;

    enum Size {
        DEFAULT
    }
}
