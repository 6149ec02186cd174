/*
 * Carries the generator's output: the full type list, whose last element is the top-level type,
 * and that top-level type itself, which the template hands to the state generator. The list is
 * kept as passed, by reference.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;

import java.util.List;

public class NFTTypeGeneratorResult {

  private final List<LocalTypeDescriptor> typeDescriptorList;

  private final LocalTypeDescriptor localTypeDescriptor;

  NFTTypeGeneratorResult(List<LocalTypeDescriptor> typeDescriptorList, LocalTypeDescriptor localTypeDescriptor) {
    this.typeDescriptorList = typeDescriptorList;
    this.localTypeDescriptor = localTypeDescriptor;
  }

  public List<LocalTypeDescriptor> getTypeDescriptorList() {
    return typeDescriptorList;
  }

  public LocalTypeDescriptor getTopLevelLocalType() {
    return localTypeDescriptor;
  }
}
