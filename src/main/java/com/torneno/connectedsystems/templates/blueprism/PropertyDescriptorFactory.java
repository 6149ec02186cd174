/*
 * Turns one XML schema element, read through its name, type, element and maxOccurs attributes,
 * into a property descriptor builder. getPropertyDescriptor asks getBaseDescriptor for the
 * single-value builder and wraps it in a list builder when maxOccurs allows more than one item.
 * The base builder is plain expressionable text when no type or element attribute is given, a
 * fresh builder from XML_TYPE_TO_PROPERTY_MAP for a known "s:" type, and otherwise a local-type
 * reference named after the unqualified element or type attribute. The class holds no instance
 * state.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Supplier;

import org.jdom2.Element;

public class PropertyDescriptorFactory {

  private static final String NAME_ATTR = "name";
  public static final String TYPE_ATTR = "type";
  public static final String ELEMENT_ATTR = "element";
  private static final String MAX_OCCURS_ATTR = "maxOccurs";

  /**
   * Input-format hints shown as placeholders on the date, time and dateTime text fields.
   */
  static final String DATE_INPUT_FORMAT_PLACEHOLDER = "2018-01-30";
  static final String TIME_INPUT_FORMAT_PLACEHOLDER = "09:00:00 or 09:30:10.5";
  static final String DATETIME_INPUT_FORMAT_PLACEHOLDER = "2018-01-30T09:00:00 or 2018-01-30T09:30:10.5";
  static final String AUTO_PLACEHOLDER = "auto";
  /**
   * Placeholder given to the bpInstance property when the action is "CleanUp".
   */
  static final String GUID_PLACEHOLDER = "6c959c34-19dc-45bd-a9b1-b8e670901d54";
  /**
   * Maps each type attribute to a supplier, so every lookup gets a new builder; the builders are
   * changed afterwards (key, label, placeholder), so one shared instance would carry those
   * settings into every property of the same type. Lookup is by the exact string, so a type such
   * as "xs:string" is not found and becomes a local type.
   */
  public static final Map<String, Supplier<PropertyDescriptorBuilder<?>>> XML_TYPE_TO_PROPERTY_MAP = ImmutableMap.<String, Supplier<PropertyDescriptorBuilder<?>>>builder()
      .put("s:string", () -> TextPropertyDescriptor.builder().isExpressionable(true))
      .put("s:decimal", () -> DoublePropertyDescriptor.builder().isExpressionable(true))
      .put("s:float", () -> DoublePropertyDescriptor.builder().isExpressionable(true))
      .put("s:integer", () -> IntegerPropertyDescriptor.builder().isExpressionable(true))
      .put("s:boolean", () -> BooleanPropertyDescriptor.builder().isExpressionable(true).displayMode(BooleanDisplayMode.RADIO_BUTTON))
      .put("s:base64Binary", () -> DocumentPropertyDescriptor.builder().isExpressionable(true))
      .put("s:date", () -> TextPropertyDescriptor.builder().isExpressionable(true).placeholder(DATE_INPUT_FORMAT_PLACEHOLDER))
      .put("s:dateTime", () -> TextPropertyDescriptor.builder().isExpressionable(true).placeholder(DATETIME_INPUT_FORMAT_PLACEHOLDER))
      .put("s:time", () -> TextPropertyDescriptor.builder().isExpressionable(true).placeholder(TIME_INPUT_FORMAT_PLACEHOLDER))
      .put("s:duration", () -> TextPropertyDescriptor.builder().isExpressionable(true))
      .build();

  /**
   * A null action means the element is not an object action, which only matters for the bpInstance
   * placeholder.
   */
  public PropertyDescriptorBuilder<?> getPropertyDescriptor(
      Element element,
      String action
  ) {
    String name = element.getAttributeValue(NAME_ATTR);
    PropertyDescriptorBuilder<?> baseDescriptor = getBaseDescriptor(element, action);
    String maxOccurs = element.getAttributeValue(MAX_OCCURS_ATTR);
    // Any non-empty maxOccurs other than "1" makes a list.
    boolean isListType = maxOccurs != null && !maxOccurs.isEmpty() && !"1".equals(maxOccurs.trim());
    // For example, maxOccurs "unbounded" or "5" gives a list, " 1 " trims to "1" and stays single,
    // and a missing attribute stays single.
    if (isListType) {
      // The list takes the element name as its key and label, and the inner builder only supplies
      // the item type.
      return getListTypeBuilder(baseDescriptor)
          .key(name)
          .label(name);
    }
    return baseDescriptor;
  }

  /**
   * Returns a builder that already has its key and label set, so the caller can use it as it is.
   */
  private PropertyDescriptorBuilder<?> getBaseDescriptor(Element element, String action) {
    String type = element.getAttributeValue(TYPE_ATTR);
    String name = element.getAttributeValue(NAME_ATTR);
    PropertyDescriptorBuilder<?> propertyDescriptorBuilder = null;

    if (useDefaultType(element)) {
      propertyDescriptorBuilder = TextPropertyDescriptor.builder().isExpressionable(true);
    } else {
      // Reached when a type or element attribute is present; a type not in the map leaves the
      // builder null and falls to the local-type branch.
      Supplier<PropertyDescriptorBuilder<?>> temp = XML_TYPE_TO_PROPERTY_MAP.get(type);
      if (temp != null) {
        propertyDescriptorBuilder = temp.get();
        boolean isObject = action != null;
        if (isObject && name.equals("bpInstance")) {
          // "CleanUp" gets the GUID-style hint and any other action gets "auto"; either way the
          // instance becomes required.
          String placeholder = "CleanUp".equals(action) ? GUID_PLACEHOLDER : AUTO_PLACEHOLDER;
          propertyDescriptorBuilder.placeholder(placeholder);
          propertyDescriptorBuilder.isRequired(true);
        }
      }
    }
    if (propertyDescriptorBuilder == null) {
      String unqualifiedLocalTypeName = getUnqualifiedType(element);
      LocalTypeDescriptor typeDescriptor = LocalTypeDescriptor.builder()
          .name(unqualifiedLocalTypeName)
          .build();
      // The key is the unqualified type name and the label is the element name, e.g. type
      // "tns:Order" with name "order" gives key "Order" and label "order".
      return LocalTypePropertyDescriptor.builder()
          .key(unqualifiedLocalTypeName)
          .label(name)
          .isExpressionable(true)
          .type(typeDescriptor);
    }

    return propertyDescriptorBuilder
        .key(name)
        .label(name);
  }

  /**
   * Anytime the type is not specified assume default type so that configuration can be done in design time.
   *
   * @param element type
   * @return true if neither a type nor an element attribute is specified, else false
   */
  private boolean useDefaultType(Element element) {
    // An empty attribute counts as missing, just like an absent one.
    String elementaAttr = element.getAttributeValue(ELEMENT_ATTR);
    String type = element.getAttributeValue(TYPE_ATTR);
    return (type == null || type.isEmpty()) && (elementaAttr == null || elementaAttr.isEmpty());
  }

  /**
   * Returns the unqualified name of the element attribute if present, otherwise of the type attribute
   */
  private String getUnqualifiedType(Element element) {
    // The element attribute wins over type, e.g. element "tns:Item" with type "s:string" gives
    // "Item".
    String unqualifiedType = element.getAttributeValue(ELEMENT_ATTR);
    if (unqualifiedType == null || unqualifiedType.isEmpty()) {
      unqualifiedType = element.getAttributeValue(TYPE_ATTR);
    }
    return getUnqualifiedName(unqualifiedType);
  }

  private PropertyDescriptorBuilder<?> getListTypeBuilder(PropertyDescriptorBuilder<?> propertyDescriptorBuilder) {
    // The item builder is built only to read its TypeReference; a placeholder key is set first so
    // the build has a key to work with.
    TypeReference typeRef = propertyDescriptorBuilder.key("temp").build().getTypeRef();
    return ListTypePropertyDescriptor.builder().itemType(typeRef);
  }

  private String getUnqualifiedName(String qualifiedName) {
    // Cuts at the first colon only; with no colon indexOf is -1, so the whole string is returned,
    // e.g. "tns:Order" gives "Order" and "Order" stays "Order".
    return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
  }
}
