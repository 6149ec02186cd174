// Stand-in for the platform: the NestedChoice data type: a choice with a label, the text shown when
// it is chosen, an id, and the choices under it.
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;

public class NestedChoice {
  private TypedValue id;
  private String label;
  private String selectionLabel;
  private Boolean selectable;
  private List<NestedChoice> nestedChoices;

  public NestedChoice(ExtendedDataTypeProvider datatypeProvider) {
  }

  public TypedValue getId() {
    return id;
  }

  public void setId(TypedValue id) {
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getSelectionLabel() {
    return selectionLabel;
  }

  public void setSelectionLabel(String selectionLabel) {
    this.selectionLabel = selectionLabel;
  }

  public Boolean getSelectable() {
    return selectable;
  }

  public void setSelectable(Boolean selectable) {
    this.selectable = selectable;
  }

  public List<NestedChoice> getNestedChoices() {
    return nestedChoices;
  }

  public void setNestedChoices(List<NestedChoice> nestedChoices) {
    this.nestedChoices = nestedChoices;
  }
}
