package com.torneno.connectedsystems.templateframework.templates.shared;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;

import java.util.List;
import java.util.Set;

public abstract class InternalConnectedSystemTemplate implements LegacyConnectedSystemTemplate {

  /**
   * <p>Disables any non-shared properties of the input {@link ConfigurationDescriptor} by
   * locking the values and making them readOnly.</p>
   * @param inputConfigurationDescriptor an input ConfigurationDescriptor
   * @param errors a List of top level errors to apply to the returned ConfigurationDescriptor
   * @param localTypeDescriptor the LocalTypeDescriptor to update with disabled properties and from which to construct the returned ConfigurationDescriptor
   */
  protected ConfigurationDescriptor disableNonsharedProperties(ConfigurationDescriptor inputConfigurationDescriptor, List<String> errors, LocalTypeDescriptor localTypeDescriptor) {
    // A null input returns null before errors are applied or localTypeDescriptor is touched.
    if (inputConfigurationDescriptor == null) {
      return null;
    }

    PropertyState state = inputConfigurationDescriptor.getRootState()
        .setErrors(errors);

    // Every property whose key is outside this set becomes read-only; an empty set locks all of
    // them.
    Set<String> connectedSystemKeys = getConnectedSystemKeys();

    //disable all non-shared values
    localTypeDescriptor.updateProperties(
        pd -> !connectedSystemKeys.contains(pd.getKey()),
        pdb -> pdb.isReadOnly(true)
    );

    // The result takes its type from localTypeDescriptor, replacing the input's type, and its
    // state from the root state carrying the errors.
    return inputConfigurationDescriptor.toBuilder()
        .withType(localTypeDescriptor)
        .withState(state)
        .build();
  }
}
