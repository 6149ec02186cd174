/*
 * Groups the two transformations that start from the UI form, one to Java configuration form and
 * one to stored form. Each is set once in the constructor and returned by its accessor.
 */
package com.torneno.connectedsystems.templateframework.transformations;

/**
 * Defines Transformations for CST UI Forms
 */
public final class FromUIForm {
    /**
     * Returned by toJavaConfigurationForm().
     */
    private final TransformFromUIFormToJavaConfigurationForm ToJavaConfigurationForm;
    private final TransformFromUIFormToStoredForm toStoredForm;

    public FromUIForm(
            TransformFromUIFormToJavaConfigurationForm fromUIFormToJavaConfigurationForm,
            TransformFromUIFormToStoredForm fromUIFormToStoredForm) {
        this.ToJavaConfigurationForm = fromUIFormToJavaConfigurationForm;
        this.toStoredForm = fromUIFormToStoredForm;
    }

    public TransformFromUIFormToJavaConfigurationForm toJavaConfigurationForm() {
        return ToJavaConfigurationForm;
    }

    public TransformFromUIFormToStoredForm toStoredForm() {
        return toStoredForm;
    }
}
