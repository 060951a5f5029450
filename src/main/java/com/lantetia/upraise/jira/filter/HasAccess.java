/*
 * Marks a method with module, type and subType strings, each defaulting to empty, that can be read
 * by reflection at runtime.
 */
package com.lantetia.upraise.jira.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for applying access rules on methods
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HasAccess {
    String module() default "";
    String type() default "";
    String subType() default "";
}
