// Stand-in for the platform: what XML conversions need: the type service, and whether to write
// the XML declaration and whether to indent.
package com.torneno.type.xmlconversion;

import com.torneno.type.DocumentMarkingContext;
import com.torneno.type.ExtendedDataTypeProvider;

public class XmlConversionContext extends DocumentMarkingContext {
  private final ExtendedDataTypeProvider typeService;
  private final boolean writeDeclaration;
  private final boolean indent;

  public XmlConversionContext(ExtendedDataTypeProvider typeService, boolean writeDeclaration, boolean indent) {
    this.typeService = typeService;
    this.writeDeclaration = writeDeclaration;
    this.indent = indent;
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
