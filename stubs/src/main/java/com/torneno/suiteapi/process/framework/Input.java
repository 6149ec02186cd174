// Stand-in for the platform: marks a smart-service setter as an input.
package com.torneno.suiteapi.process.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Input {

    Required required() default Required.OPTIONAL;

    /** The value used when the input is not given; empty for none. */
    String defaultValue() default "";

    /** The key of an enumeration of the plug-in that lists the allowed values; empty for none. */
    String enumeration() default "";
}
