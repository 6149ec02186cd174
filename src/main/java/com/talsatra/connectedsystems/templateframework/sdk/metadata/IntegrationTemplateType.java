/*
 * Marks a type with its request policy, kept at runtime so reflection can read it.
 */
package com.talsatra.connectedsystems.templateframework.sdk.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationTemplateType {
	/**
	 * Omitting the value yields READ.
	 */
	IntegrationTemplateRequestPolicy value() default IntegrationTemplateRequestPolicy.READ;
}
