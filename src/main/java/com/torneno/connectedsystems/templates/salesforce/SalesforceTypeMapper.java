/*
 * Turns one Salesforce field's metadata map into a Designer property descriptor for the request
 * tab. The field's soapType picks a descriptor builder from a fixed table, with a text builder as
 * the fallback. Picklist and multipicklist types then adjust that builder, and finally the key,
 * localized label and required flag are set. Dependent picklists get neither the dropdown nor the
 * multi-select placeholder and keep whatever their soapType gives. The localizer supplies every
 * visible string, including the true and false choice names.
 */
package com.torneno.connectedsystems.templates.salesforce;

import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.DEPENDENT_PICKLIST;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.LABEL;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.MULTI_PICKLIST_TYPE;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.PICKLIST_TYPE;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.PICKLIST_VALUES;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.SOAP_TYPE;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.SOBJECT_NAME_KEY;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.TYPE;
import static com.torneno.connectedsystems.templates.salesforce.SalesforceConstants.VALUE;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collector;

public class SalesforceTypeMapper {
  /**
   * The map holds suppliers rather than builders, so each call gets a fresh builder and
   * descriptors never share builder state.
   */
  private final Map<String, Supplier<PropertyDescriptorBuilder>> fieldTypeMap;
  private static final String DATE_PLACEHOLDER = "YYYY-MM-DD";
  private static final String DATETIME_PLACEHOLDER = "YYYY-MM-DDThh:mm:ss";
  private static final String INTEGER_PLACEHOLDER = "100";
  private static final String DOUBLE_PLACEHOLDER = "3.14";
  private static final String ID_PLACEHOLDER = "001D000000INjVe";
  private SalesforceLocalizer localizer;

  public SalesforceTypeMapper(SalesforceLocalizer localizer) {
    this.localizer = localizer;

    // The table is immutable and built once per mapper; boolean fields become text fields with
    // true and false choices, and date and dateTime fields stay text with only a format
    // placeholder.
    fieldTypeMap = ImmutableMap.<String, Supplier<PropertyDescriptorBuilder>>builder()
        .put("xsd:base64Binary", DocumentPropertyDescriptor::builder)
        .put("xsd:boolean", () -> TextPropertyDescriptor.builder()
            .choices(
                Choice.builder().name(localizer.getText("true")).value("true").build(),
                Choice.builder().name(localizer.getText("false")).value("false").build()
            )
        )
        .put("xsd:date", () -> TextPropertyDescriptor.builder().placeholder(DATE_PLACEHOLDER))
        .put("xsd:dateTime", () -> TextPropertyDescriptor.builder().placeholder(DATETIME_PLACEHOLDER))
        .put("xsd:double", () -> DoublePropertyDescriptor.builder().placeholder(DOUBLE_PLACEHOLDER))
        .put("xsd:int", () -> IntegerPropertyDescriptor.builder().placeholder(INTEGER_PLACEHOLDER))
        .put("xsd:string", TextPropertyDescriptor::builder)
        .put("tns:ID", () -> TextPropertyDescriptor.builder().placeholder(ID_PLACEHOLDER))
        .build();
  }

  public PropertyDescriptor getPropertyDescriptor(Map<String, Object> field, boolean isRequired) {
    String soapType = (String) field.get(SOAP_TYPE);
    // A missing or unknown soapType falls back to a text builder with a generic placeholder.
    PropertyDescriptorBuilder propertyDescriptorBuilder = fieldTypeMap
        .getOrDefault(soapType, () -> TextPropertyDescriptor
            .builder()
            .placeholder(localizer.getText("integration.objectMetadata.placeholder"))
        ).get();

    // The picklist branch needs a text builder: the soapType must map to one or be unknown, or the
    // cast throws ClassCastException.
    if (displayAsPicklist(field)) {
      TextPropertyDescriptor.TextPropertyDescriptorBuilder textPropertyDescriptorBuilder = (TextPropertyDescriptor.TextPropertyDescriptorBuilder)
          propertyDescriptorBuilder;

      textPropertyDescriptorBuilder.placeholder(localizer.getText("integration.objectMetadataDropdown.placeholder"));
      Choice[] choices = getPicklistChoices(field);

      textPropertyDescriptorBuilder
          .choices(choices)
          .transientChoices(true);

    } else if (displayAsMultipicklist(field)) {
      // Multipicklists get a placeholder but no choice list.
      propertyDescriptorBuilder.placeholder(localizer.getText("integration.objectMetadataMultiPick.placeholder"));
    }

    // Example: a required field labelled "Account Name" with name "Name" gets the required-label
    // text formatted with those two values.
    String localizerKey = isRequired ? "integration.objectMetadata.fieldRequired.label" : "integration.objectMetadata.fieldOptional.label";
    String sobjectName = (String) field.get(SOBJECT_NAME_KEY);
    String label = localizer.getText(localizerKey, field.get(LABEL), sobjectName);

    // The field's name becomes the property key, and every field is marked expressionable.
    return propertyDescriptorBuilder
        .key(sobjectName)
        .label(label)
        .isExpressionable(true)
        .isRequired(isRequired)
        .build();
  }

  private Choice[] getPicklistChoices(Map<String, Object> field) {
    // Each entry's label and value become one choice.
    List<Map<String, Object>> picklistValues = (List<Map<String, Object>>) field.get(PICKLIST_VALUES);
    // The LinkedHashMap keyed by value removes duplicates: a repeated value keeps its first
    // position but takes the last entry's label. Example: values A, B, A give two choices, A then
    // B, with A's label taken from the third entry.
    Map<Object, Choice> uniqueChoices = picklistValues.stream().map(picklistValue -> {
      String label = (String) picklistValue.get(LABEL);
      String value = (String) picklistValue.get(VALUE);
      String displayLabel = getChoiceLabel(label, value);

      return Choice.builder().name(displayLabel).value(value).build();
    }).collect(Collector.of(
            LinkedHashMap::new,
            (m, c) -> m.put(c.getValue(), c),
            (m1, m2) -> {
              // The combiner runs only for parallel streams; this stream is sequential.
              m1.putAll(m2);
              return m1;
            }, Collector.Characteristics.IDENTITY_FINISH
        )
    );

    // The array order follows the first occurrence of each value.
    return uniqueChoices.values().toArray(new Choice[0]);
  }

  private String getChoiceLabel(String label, String value) {
    // A missing label falls back to the value, so the display text is never built from null.
    if (label == null) {
      label = value;
    }

    return localizer.getText("integration.objectMetadata.fieldPicklist.label", label, value);
  }

  /**
   * A dependent picklist never gets the dropdown, even when its type is picklist.
   */
  private boolean displayAsPicklist(Map<String, Object> field) {
    return !isDependentPicklist(field)
        && PICKLIST_TYPE.equals(field.get(TYPE))
        ;
  }

  private boolean displayAsMultipicklist(Map<String, Object> field) {
    return !isDependentPicklist(field)
        && MULTI_PICKLIST_TYPE.equals(field.get(TYPE))
        ;
  }

  private boolean isDependentPicklist(Map<String, Object> field) {
    // A missing flag counts as not dependent; a non-Boolean value throws ClassCastException.
    Boolean dependentPicklist = (Boolean) field.get(DEPENDENT_PICKLIST);

    return dependentPicklist != null && dependentPicklist;
  }
}
