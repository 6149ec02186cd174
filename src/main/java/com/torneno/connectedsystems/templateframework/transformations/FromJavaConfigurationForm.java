/*
 * Holds the transformation from a Java configuration form to UI form, set once in the constructor
 * and handed out by toUIForm.
 */
package com.torneno.connectedsystems.templateframework.transformations;

/**
 * Defines Transformations for CST Java Configuration Forms
 */
public final class FromJavaConfigurationForm {
    private final TransformFromJavaConfigurationFormToUIForm toUIForm;

    public FromJavaConfigurationForm(TransformFromJavaConfigurationFormToUIForm toUIForm) {
        this.toUIForm = toUIForm;
    }

    public TransformFromJavaConfigurationFormToUIForm toUIForm() {
        return toUIForm;
    }
}
