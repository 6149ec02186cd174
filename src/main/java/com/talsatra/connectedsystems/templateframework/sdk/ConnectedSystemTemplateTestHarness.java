package com.talsatra.connectedsystems.templateframework.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the factory a test harness uses to build a test instance of the annotated connected
 * system template, for example one whose outside calls are mocked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConnectedSystemTemplateTestHarness {
    Class<? extends ConnectedSystemTemplateTestInstanceFactory> value();
}
