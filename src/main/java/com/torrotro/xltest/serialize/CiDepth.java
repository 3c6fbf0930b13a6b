/*
 * Marks a method with a single int, kept at runtime so reflection can read it.
 */
package com.torrotro.xltest.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CiDepth {

    int value();
}
