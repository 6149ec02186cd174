/*
 * Mutable counts that NFTTypeGenerator reads straight from the public fields; each setter returns
 * this so calls can be chained, and every count starts at 0.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

public class NFTTypeGeneratorConfig {

  public static final int DEFAULT_TREE_LOCAL_FAN_OUT = 2;

  public int numTextFields = 0;

  public int numDropdownFields = 0;

  public int numLocalTypeFields = 0;

  public int numTreeLocalTypeFields = 0;

  public int numListTypeFields = 0;

  /**
   * Number of children each non-leaf tree node gets, and the number of leaf types when the tree is
   * shallow.
   */
  public int treeLocalFanOut = DEFAULT_TREE_LOCAL_FAN_OUT;

  public NFTTypeGeneratorConfig numTextFields(int numTextFields) {
    this.numTextFields = numTextFields;
    return this;
  }

  public NFTTypeGeneratorConfig numDropdownFields(int numDropdownFields) {
    this.numDropdownFields = numDropdownFields;
    return this;
  }

  public NFTTypeGeneratorConfig numLocalTypeFields(int numLocalTypeFields) {
    this.numLocalTypeFields = numLocalTypeFields;
    return this;
  }

  /**
   * Also replaces the fan-out, so passing 0 discards the default of 2; the one-argument form below
   * keeps it.
   */
  public NFTTypeGeneratorConfig numTreeLocalTypeFields(int numTreeLocalTypeFields, int treeLocalFanOut) {
    this.numTreeLocalTypeFields = numTreeLocalTypeFields;
    this.treeLocalFanOut = treeLocalFanOut;
    return this;
  }

  public NFTTypeGeneratorConfig numTreeLocalTypeFields(int numTreeLocalTypeFields) {
    this.numTreeLocalTypeFields = numTreeLocalTypeFields;
    return this;
  }

  public NFTTypeGeneratorConfig numListTypeFields(int numListTypeFields) {
    this.numListTypeFields = numListTypeFields;
    return this;
  }
}
