// Stand-in for the platform: one design object travelling through an import or export, with the
// import customization values given for it.
package com.torneno.ix.data;

import com.torneno.ix.ParameterizedImportProperties;

import java.util.Optional;

public class ContentHaul {
  private final ParameterizedImportProperties parameterizedImportProperties;
  private String ixObjectName;
  private Object ixObject;

  public ContentHaul(ParameterizedImportProperties parameterizedImportProperties) {
    this.parameterizedImportProperties = parameterizedImportProperties;
  }

  public Optional<ParameterizedImportProperties> getParameterizedImportProperties() {
    return Optional.ofNullable(parameterizedImportProperties);
  }

  public String getIxObjectName() {
    return ixObjectName;
  }

  public void setIxObjectName(String ixObjectName) {
    this.ixObjectName = ixObjectName;
  }

  public Object getIxObject() {
    return ixObject;
  }

  public void setIxObject(Object ixObject) {
    this.ixObject = ixObject;
  }
}
