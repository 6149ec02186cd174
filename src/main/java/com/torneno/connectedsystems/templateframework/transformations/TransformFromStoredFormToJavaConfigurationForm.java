package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.core.expr.portable.Value;

/**
 * Chains the stored-to-UI step and the UI-to-Java step to turn a stored configuration descriptor
 * into the SDK object.
 */
public class TransformFromStoredFormToJavaConfigurationForm {

  private final ConnectedSystemFeatureToggles featureToggles;
  private final TransformFromStoredFormToUIForm transformFromStoredFormToUIForm;
  private final TransformFromUIFormToJavaConfigurationForm transformFromUIFormToJavaConfigurationForm;

  public TransformFromStoredFormToJavaConfigurationForm(
    ConnectedSystemFeatureToggles featureToggles,
    TransformFromStoredFormToUIForm transformFromStoredFormToUIForm,
    TransformFromUIFormToJavaConfigurationForm transformFromUIFormToJavaConfigurationForm) {

    this.featureToggles = featureToggles;
    this.transformFromStoredFormToUIForm = transformFromStoredFormToUIForm;
    this.transformFromUIFormToJavaConfigurationForm = transformFromUIFormToJavaConfigurationForm;
  }

  /**
   * Performs the stored form to java object transformation:
   *
   * 1. Transform configuration descriptor in stored form to configuration descriptor in UI Form,
   * unless the stored form transformation is skipped.
   *
   * 2. Transform from the configuration descriptor in UI Form to Java object. In this step,
   * we convert the Talsatra type configuration descriptor into java objects.
   *
   * @param configurationDescriptorInStoredForm The configuration descriptor in the stored form.
   * @return the configuration descriptor as a Java object.
   */
  public ConfigurationDescriptor convertConfigurationDescriptor(Value configurationDescriptorInStoredForm) {
    Value uiForm;

    // With the toggle on, the stored form is already treated as the UI form. The stored-to-UI
    // transformer checks the same toggle and then returns its input, so both branches pass the
    // same value on.
    if(featureToggles.isSkipStoredFormTransformationEnabled()) {
      uiForm = configurationDescriptorInStoredForm;
    }
    else {
      uiForm = transformFromStoredFormToUIForm.convertConfigurationDescriptor(configurationDescriptorInStoredForm);
    }

    ConfigurationDescriptor configurationForm =
      transformFromUIFormToJavaConfigurationForm.convertConfigurationDescriptor(uiForm);
    return configurationForm;
  }

}
