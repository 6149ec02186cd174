/*
 * Holds the three connection settings (access key, secret access key, region), read either from
 * the configuration property tree under "root" or passed in directly, and reports which of them
 * are blank.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.core.expr.portable.string.Strings;

import java.util.ArrayList;
import java.util.List;

public class AwsMLConnectedSystemInfo {

  private static final PropertyPath PATH_TO_ACCESS_KEY = new PropertyPath("root", "accessKey");
  private static final PropertyPath PATH_TO_SECRET_ACCESS_KEY = new PropertyPath("root", "secretAccessKey");
  private static final PropertyPath PATH_TO_REGION = new PropertyPath("root", "region");

  private String accessKey;
  private String secretAccessKey;
  private String region;

  public AwsMLConnectedSystemInfo(PropertyState rootState) {
    // Each value is cast to String, so a non-string value at one of these paths throws
    // ClassCastException.
    accessKey = (String) rootState.getValueAtPath(PATH_TO_ACCESS_KEY);
    secretAccessKey = (String) rootState.getValueAtPath(PATH_TO_SECRET_ACCESS_KEY);
    region = (String) rootState.getValueAtPath(PATH_TO_REGION);
  }

  public AwsMLConnectedSystemInfo(String awsKey, String awsSecret, String region) {
    this.accessKey = awsKey;
    this.secretAccessKey = awsSecret;
    this.region = region;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public String getRegion() {
    return region;
  }

  public boolean areFieldsPresent() {
    // True exactly when getEmptyFields would return an empty list, since both apply the same
    // null-or-empty test to the same three fields.
    return !Strings.isNullOrEmpty(accessKey) && !Strings.isNullOrEmpty(secretAccessKey) && !Strings.isNullOrEmpty(region);
  }

  /**
   * Names match the property names in the paths above and follow a fixed order; e.g. a blank
   * access key and region give ["accessKey", "region"]. A new mutable list is built on each call.
   */
  public List<String> getEmptyFields() {
    final List<String> emptyFields = new ArrayList<>();

    if (Strings.isNullOrEmpty(accessKey)) {
      emptyFields.add("accessKey");
    }
    if (Strings.isNullOrEmpty(secretAccessKey)) {
      emptyFields.add("secretAccessKey");
    }
    if (Strings.isNullOrEmpty(region)) {
      emptyFields.add("region");
    }
    return emptyFields;
  }
}
