/*
 * Checked exception carrying the keys of required template fields that were not found, later
 * turned into an error that lists their labels.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class AmlTemplateMissingFieldsException extends Exception {

  private final List<String> componentsNotFound;

  public AmlTemplateMissingFieldsException(final List<String> required) {
    // copyOf takes a snapshot and throws NullPointerException on a null list or a null element.
    this.componentsNotFound = ImmutableList.copyOf(required);
  }

  public List<String> getComponentsNotFound() {
    return componentsNotFound;
  }

  @Override
  public String toString() {
    return "AmlTemplateMissingFieldsException{" +
        "componentsNotFound=" + componentsNotFound +
        '}';
  }
}
