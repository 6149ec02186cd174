package com.torneno.connectedsystems.templateframework.transformations;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.transformations.legacy.TransformFromLegacyStoredFormToUIForm;
import com.torneno.core.expr.portable.Value;

/**
 * Chooses per call, from the feature toggle, between passing the stored form through and running
 * the legacy transformation.
 */
public final class TransformFromStoredFormToUIForm {

  private final ConnectedSystemFeatureToggles featureToggles;

  public TransformFromStoredFormToUIForm(ConnectedSystemFeatureToggles featureToggles) {
    this.featureToggles = featureToggles;
  }

  /**
   * Performs the transformation from the stored form to the UI form.
   *
   * @param configurationDescriptorInStoredForm The configuration data in the stored form.
   * @return The equivalent configuration descriptor in UI form (configuration descriptor in Talsatra Type).
   */
  public Value convertConfigurationDescriptor(Value configurationDescriptorInStoredForm) {
    if (featureToggles.isSkipStoredFormTransformationEnabled()) {
      // Stored form transformation is skipped, so the input is returned as is.
      return configurationDescriptorInStoredForm;
    }
    else {
      // Legacy STORED FORM -> UI FORM transformation.
      TransformFromLegacyStoredFormToUIForm legacyTransformer = new TransformFromLegacyStoredFormToUIForm();
      // A legacy transformer is created on every call, so the toggle can change between calls
      // without any setup.
      return legacyTransformer.convertConfigurationDescriptor(configurationDescriptorInStoredForm);
    }
  }
}
