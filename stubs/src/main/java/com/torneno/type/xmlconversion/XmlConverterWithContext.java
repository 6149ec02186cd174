// Stand-in for the platform: a value to XML. A record is written as an element named after its
// type, a dictionary or map with one key as an element of that name (with more keys, or with a
// root name given, under that root); fields and keys become child elements in order, a list
// repeats its element, other values are text (booleans true/false, date-times ISO-8601); a null
// is an empty element, or left out where omitNulls is set.
package com.torneno.type.xmlconversion;

import com.torneno.core.API;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

@SuppressWarnings("rawtypes")
public class XmlConverterWithContext {
  private final XmlConversionContext context;

  public XmlConverterWithContext(XmlConversionContext context) {
    this.context = context;
  }

  public String toXml(ServiceContext serviceContext, ExtendedDataTypeProvider typeService, String rootName, TypedValue value,
      boolean omitNulls, String namespaceUri, String namespacePrefix) throws TalsatraException {
    Value v = Devariant.devariant(API.typedValueToValue(value));
    Namespace namespace = namespaceUri == null ? Namespace.NO_NAMESPACE
        : Namespace.get(namespacePrefix == null ? "" : namespacePrefix, namespaceUri);
    Document document = DocumentHelper.createDocument();
    Object storage = v.getValue();
    if (rootName == null && v.getType().isRecordType()) {
      rootName = v.getType().getQualifiedName().getLocalPart();
    }
    if (rootName == null && storage instanceof FieldAddressable && ((FieldAddressable) storage).getFieldKeys().size() == 1) {
      String key = ((FieldAddressable) storage).getFieldKeys().get(0);
      Element root = document.addElement(QName.get(key, namespace));
      write(root, ((FieldAddressable) storage).getValue(key), namespace, omitNulls);
    } else if (rootName != null) {
      write(document.addElement(QName.get(rootName, namespace)), v, namespace, omitNulls);
    } else {
      throw new TalsatraException(ErrorCode.GENERIC_ERROR, "An XML body needs one root element: a record, or a dictionary with one key");
    }
    try {
      StringWriter out = new StringWriter();
      OutputFormat format = context.isIndent() ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
      format.setSuppressDeclaration(!context.isWriteDeclaration());
      XMLWriter writer = new XMLWriter(out, format);
      writer.write(document);
      writer.close();
      return out.toString().trim();
    } catch (IOException e) {
      throw new TalsatraException(e, ErrorCode.GENERIC_ERROR, e.getMessage());
    }
  }

  /** The content of the element: child elements for fields, repeated elements for lists, text. */
  private static void write(Element element, Value value, Namespace namespace, boolean omitNulls) {
    Value v = Devariant.devariant(value);
    if (v == null || v.getValue() == null) {
      return;
    }
    Object storage = v.getValue();
    if (storage instanceof FieldAddressable) {
      FieldAddressable fields = (FieldAddressable) storage;
      for (String key : fields.getFieldKeys()) {
        Value field = Devariant.devariant(fields.getValue(key));
        if (field.getType().isListType()) {
          List items = java.util.Arrays.asList((Object[]) (field.getValue() == null ? new Object[0] : field.getValue()));
          Type elementType = field.getType().typeOf();
          for (Object item : items) {
            Value itemValue = elementType == Type.VARIANT ? (Value) item : new Value(elementType, item);
            write(element.addElement(QName.get(key, namespace)), itemValue, namespace, omitNulls);
          }
        } else if (!(omitNulls && Value.isNull(field))) {
          write(element.addElement(QName.get(key, namespace)), field, namespace, omitNulls);
        }
      }
    } else if (v.getType().isListType()) {
      Type elementType = v.getType().typeOf();
      for (Object item : (Object[]) storage) {
        Value itemValue = elementType == Type.VARIANT ? (Value) item : new Value(elementType, item);
        write(element.addElement(element.getQName()), itemValue, namespace, omitNulls);
      }
    } else if (v.getType() == Type.TIMESTAMP) {
      element.setText(Cast.toTimestamp((Double) storage).toInstant().toString());
    } else {
      element.setText(v.toString());
    }
  }
}
