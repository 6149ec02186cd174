// Stand-in for the platform: what XML conversions need: the type service, and whether to write
// the XML declaration and whether to indent.
package com.torneno.type.xmlconversion;

import com.torneno.type.ExtendedDataTypeProvider;

public class XmlConversionContext {
  private final ExtendedDataTypeProvider typeService;
  private final boolean writeDeclaration;
  private final boolean indent;

  public XmlConversionContext(ExtendedDataTypeProvider typeService, boolean writeDeclaration, boolean indent) {
    this.typeService = typeService;
    this.writeDeclaration = writeDeclaration;
    this.indent = indent;
  }

  private final String documentMarkerToken = "DOCUMENT_" + java.util.UUID.randomUUID().toString().replace("-", "");
  private int numberOfSerializedDocuments;

  /** The text that stands for a document in the written body, followed by ### and the document id. */
  public String getDocumentMarkerToken() {
    return documentMarkerToken;
  }

  /** How many document markers were written with this context. */
  public int getNumberOfSerializedDocuments() {
    return numberOfSerializedDocuments;
  }

  /** Counts a document marker written with this context and gives its text. */
  public String serializeDocument(long documentId) {
    numberOfSerializedDocuments++;
    return documentMarkerToken + "###" + documentId;
  }

  public ExtendedDataTypeProvider getTypeService() {
    return typeService;
  }

  public boolean isWriteDeclaration() {
    return writeDeclaration;
  }

  public boolean isIndent() {
    return indent;
  }
}
