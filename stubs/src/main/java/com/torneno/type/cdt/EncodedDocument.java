// Stand-in for the platform: the EncodedDocument data type: a document to send, by reference.
package com.torneno.type.cdt;

import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.refs.DocumentRefImpl;

public class EncodedDocument {
  private DocumentRefImpl document;

  public EncodedDocument(ExtendedDataTypeProvider datatypeProvider) {
  }

  public DocumentRefImpl getDocument() {
    return document;
  }

  public void setDocument(DocumentRefImpl document) {
    this.document = document;
  }
}
