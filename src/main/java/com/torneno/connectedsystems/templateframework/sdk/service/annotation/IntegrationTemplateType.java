package com.torneno.connectedsystems.templateframework.sdk.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p/>
 * Marks an integration template class with its {@link IntegrationTemplateRequestPolicy}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationTemplateType {
    /**
     * Request policy of the template; defaults to {@link IntegrationTemplateRequestPolicy#READ}.
     */
    IntegrationTemplateRequestPolicy value() default IntegrationTemplateRequestPolicy.READ;
}
