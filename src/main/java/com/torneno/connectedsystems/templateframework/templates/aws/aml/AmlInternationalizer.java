/*
 * Builds localized UI text from the machine learning resources bundle by prefixing a short key
 * with its category (label, instruction, validation or error code) and looking the full key up in
 * the bundle for one locale. Required and invalid messages nest one lookup inside another: the
 * label or error-code text becomes the parameter of a shared validation template.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public class AmlInternationalizer {

  private static final String AML_RESOURCE_BUNDLE = "system.aws.ml.resources";
  private static final String AML_LABELS_PREFIX = "aws.aml.labels.";
  private static final String AML_INSTRUCTIONS_PREFIX = "aws.aml.instructions.";
  private static final String AML_VALIDATIONS_PREFIX = "aws.aml.validations.";
  private static final String AML_RESOURCE_REQUIRED_KEY = AML_VALIDATIONS_PREFIX + "required";
  private static final String AML_RESOURCE_INVALID_KEY = AML_VALIDATIONS_PREFIX + "invalid";
  private static final String AML_ERROR_CODE_PREFIX = "aws.aml.errorCode.";
  private static final String AML_CS_INFO_DESCRIPTION_KEY = "aws.aml.csInfo.description";

  private final ResourceBundle resourceBundle;

  public AmlInternationalizer(final Locale locale) {
    this.resourceBundle = BundleUtils.getBundle(AML_RESOURCE_BUNDLE, locale);
  }

  public String getLabelTextByKeyWithParams(String keyLabel, String... params) {
    // For example, keyLabel "region" becomes "aws.aml.labels.region".
    final String resourceName = AML_LABELS_PREFIX + keyLabel;
    return getTextByFullyQualifiedKey(resourceName, params);
  }

  public String getInstructionsTextByKey(String keyInstructions) {
    final String resourceName = AML_INSTRUCTIONS_PREFIX + keyInstructions;
    return getTextByFullyQualifiedKey(resourceName);
  }

  public String getLabelTextByKey(String keyLabel) {
    // Same lookup with an empty parameter array.
    return getLabelTextByKeyWithParams(keyLabel);
  }

  public String getResourceRequiredText(final String key) {
    // Two lookups: the field's label, e.g. the text at "aws.aml.labels.accessKey" for key
    // "accessKey", fills the single parameter of "aws.aml.validations.required".
    return BundleUtils.getText(resourceBundle, AML_RESOURCE_REQUIRED_KEY, getLabelTextByKey(key));
  }

  public String getResourceInvalidText(final String errorCode) {
    // The text at "aws.aml.errorCode." plus the code fills the parameter of
    // "aws.aml.validations.invalid".
    return BundleUtils.getText(resourceBundle, AML_RESOURCE_INVALID_KEY, getTextByErrorCode(errorCode));
  }

  public String getResourceCustomValidation(final String validationKey) {
    final String resourceName = AML_VALIDATIONS_PREFIX + validationKey;
    return BundleUtils.getText(resourceBundle, resourceName);
  }

  public String getCsInfoDescription() {
    return BundleUtils.getText(resourceBundle, AML_CS_INFO_DESCRIPTION_KEY);
  }

  private String getTextByErrorCode(final String errorCode) {
    final String resourceName = AML_ERROR_CODE_PREFIX + errorCode;
    return getTextByFullyQualifiedKey(resourceName);
  }

  private String getTextByFullyQualifiedKey(final String key, final String... params) {
    // The cast hands the String array over as the whole varargs array, so each param is a separate
    // format argument rather than one nested array.
    return BundleUtils.getText(resourceBundle, key, (Object[]) params);
  }

}
