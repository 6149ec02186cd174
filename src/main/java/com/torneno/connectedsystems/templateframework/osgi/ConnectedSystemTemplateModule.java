/*
 * Holds an immutable list of connected system descriptors for one plugin module; the constructor
 * copies the caller's list with ImmutableList.copyOf, so later changes to that list never show
 * here.
 */
package com.torneno.connectedsystems.templateframework.osgi;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ConnectedSystemTemplateModule {
  private final List<ConnectedSystemDescriptor> csTemplateDescriptors;

  public ConnectedSystemTemplateModule(List<ConnectedSystemDescriptor> csTemplateDescriptors) {
    this.csTemplateDescriptors = ImmutableList.copyOf(csTemplateDescriptors);
  }


  public List<ConnectedSystemDescriptor> getConnectedSystemTemplateDescriptors() {
    return csTemplateDescriptors;
  }
}
