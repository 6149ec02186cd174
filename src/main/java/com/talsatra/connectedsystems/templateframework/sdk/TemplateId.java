package com.talsatra.connectedsystems.templateframework.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p/>
 * Denotes the id of a template class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TemplateId {

    /**
     * Defines the template's id.
     *
     * @return the template id.
     */
    String name();

    /**
     * Major version of the template; only connected system templates may declare one other than 1.
     */
    int majorVersion() default 1;
}
