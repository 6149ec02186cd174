/*
 * Puts either a JSON or an XML conversion context behind one reader for its document marker token
 * and its count of serialized documents. Each constructor sets exactly one field and leaves the
 * other null. Both getters ask the JSON context first, then the XML one, and return null or 0 when
 * neither is set.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.type.json.JsonContext;
import com.torneno.type.xmlconversion.XmlConversionContext;

class ContextAdapter {
  private JsonContext jsonContext;
  private XmlConversionContext xmlConversionContext;

  ContextAdapter(JsonContext jsonContext) {
    this.jsonContext = jsonContext;
  }

  ContextAdapter(XmlConversionContext xmlConversionContext) {
    this.xmlConversionContext = xmlConversionContext;
  }

  public String getDocumentMarkerToken() {
    if (jsonContext != null) {
      return jsonContext.getDocumentMarkerToken();
    } else if (xmlConversionContext != null) {
      return xmlConversionContext.getDocumentMarkerToken();
    } else {
      return null;
    }
  }

  public int getNumberOfSerializedDocuments() {
    if (jsonContext != null) {
      return jsonContext.getNumberOfSerializedDocuments();
    } else if (xmlConversionContext != null) {
      return xmlConversionContext.getNumberOfSerializedDocuments();
    } else {
      return 0;
    }
  }
}
