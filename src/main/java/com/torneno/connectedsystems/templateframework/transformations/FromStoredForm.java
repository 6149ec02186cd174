/*
 * Groups the two transformations that start from the stored form, one to Java configuration form
 * and one to UI form. Both are fixed at construction, and each accessor returns the same instance
 * on every call.
 */
package com.torneno.connectedsystems.templateframework.transformations;

/**
 * Defines Transformations for CST Stored Forms
 */
public final class FromStoredForm {
    private final TransformFromStoredFormToJavaConfigurationForm toJavaConfigurationForm;
    private final TransformFromStoredFormToUIForm toUIForm;

    /**
     * Arguments are stored in the order given, with no null check.
     */
    public FromStoredForm(
            TransformFromStoredFormToJavaConfigurationForm transformFromStoredFormToJavaConfigurationForm,
            TransformFromStoredFormToUIForm transformFromStoredFormToUIForm) {
        this.toJavaConfigurationForm = transformFromStoredFormToJavaConfigurationForm;
        this.toUIForm = transformFromStoredFormToUIForm;
    }

    public TransformFromStoredFormToJavaConfigurationForm toJavaConfigurationForm() {
        return toJavaConfigurationForm;
    }

    public TransformFromStoredFormToUIForm toUIForm() {
        return toUIForm;
    }
}
