package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.exprdesigner.data.NestedChoiceCollection;

import java.util.List;

/**
 * Data object to hold both the NestedChoiceCollection and the corresponding nested choice list
 * of all of the fields in a schema.
 */
public class CompositeJsonSchema {

  private NestedChoiceCollection nestedChoiceCollection;
  private List<String> choicesList;

  /**
   * Package-private, so instances come from this package, as in JsonSchemaListener.getSchema;
   * choicesList holds the same paths as the choice ids.
   */
  CompositeJsonSchema(NestedChoiceCollection nestedChoiceCollection, List<String> choicesList) {
    this.nestedChoiceCollection = nestedChoiceCollection;
    this.choicesList = choicesList;
  }

  public NestedChoiceCollection getNestedChoiceCollection() {
    return this.nestedChoiceCollection;
  }

  public List<String> getChoicesList() {
    return this.choicesList;
  }
}
