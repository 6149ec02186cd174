// Stand-in for the platform: the HttpFormPart data type as a Java bean: a part of a multipart body
// whose value is a document or text.
package com.torneno.type.cdt;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.refs.DocumentRefImpl;

import java.util.ArrayList;
import java.util.List;

public class HttpFormPart {
  private final String name;
  private final String contentType;
  private final String textValue;
  private final EncodedDocument documentValue;

  private HttpFormPart(String name, String contentType, String textValue, EncodedDocument documentValue) {
    this.name = name;
    this.contentType = contentType;
    this.textValue = textValue;
    this.documentValue = documentValue;
  }

  /**
   * The parts of a list of HttpFormPart records (name, contentType, value) in its java form. A
   * document value gives the document part, any other value its text.
   */
  public static List<HttpFormPart> listOf(TypedValue list, ExtendedDataTypeProvider datatypeProvider) {
    List<HttpFormPart> parts = new ArrayList<>();
    Object[] records = list == null || list.getValue() == null ? new Object[0] : (Object[]) list.getValue();
    for (Object item : records) {
      Object[] fields = (Object[]) item;
      TypedValue value = (TypedValue) fields[2];
      String text = null;
      EncodedDocument document = null;
      if (value != null && TalsatraTypeLong.DOCUMENT.equals(value.getInstanceType())) {
        document = new EncodedDocument(datatypeProvider);
        document.setDocument(value.getValue() == null ? null : new DocumentRefImpl(((Number) value.getValue()).longValue()));
      } else if (value != null) {
        text = Type.STRING.castStorage(API.typedValueToValue(value), (com.torneno.core.expr.portable.common.Session) null);
      }
      parts.add(new HttpFormPart((String) fields[0], (String) fields[1], text, document));
    }
    return parts;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public String getTextValue() {
    return textValue;
  }

  public EncodedDocument getDocumentValue() {
    return documentValue;
  }
}
