// Stand-in for the platform: the order in which a smart service's inputs and outputs are listed.
package com.torneno.suiteapi.process.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Order {

    String[] value();
}
