/*
 * Prepares a configuration for storage. It converts it to UI form, passes it through each
 * transformation in list order, and converts it back to stored form.
 */
package com.torneno.connectedsystems.templateframework.persistence.prepersist;

import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.List;

public class PrePersistConfigurationTransformer {

  private final List<PrePersistConfigurationTransformation> transformations;
  private final Convert convert;

  public PrePersistConfigurationTransformer(Convert convert, List<PrePersistConfigurationTransformation> transformations) {
    this.convert = convert;
    this.transformations = transformations;
  }

  public Value<Dictionary> transform(Value<Dictionary> configurationDescriptor, Session session) {
    // Null or empty input, or an empty dictionary, is returned unchanged with no conversion.
    if (IsNullOrEmpty.isNullOrEmpty(configurationDescriptor) || configurationDescriptor.getValue().isEmpty()) {
      return configurationDescriptor;
    }

    // Transformations work on the UI form, so this conversion must come before the loop.
    configurationDescriptor = convert
      .fromStoredForm()
      .toUIForm()
      .convertConfigurationDescriptor(configurationDescriptor);
    for (PrePersistConfigurationTransformation transformation : transformations) {
      // Each step receives the previous step's output, so order matters. For example, an
      // error-clearing step placed after pruning sees the already-pruned dictionary.
      configurationDescriptor = transformation.transform(configurationDescriptor, session);
    }
    // Converts back so the returned value is in stored form, matching what callers persist.
    configurationDescriptor = convert
      .fromUIForm()
      .toStoredForm()
      .convertConfigurationDescriptor(configurationDescriptor);
    return configurationDescriptor;
  }
}
