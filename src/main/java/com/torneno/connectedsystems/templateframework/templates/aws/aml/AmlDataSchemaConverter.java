/*
 * Turns one AmlDataSchema attribute into a property descriptor whose key and label are both the
 * attribute name and which accepts expressions. The type string, compared case-insensitively,
 * picks the kind: BINARY gives a boolean shown as radio buttons, NUMERIC gives a double, and any
 * other type, including null, gives a text property.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.torneno.connectedsystems.DomainSpecificLanguage;

/**
 * Converter class that takes in an AmlDataSchema and
 * turns it into a PropertyDescriptor
 */

public final class AmlDataSchemaConverter {
    public static final String BINARY_TYPE = "BINARY";
    public static final String NUMERIC_TYPE = "NUMERIC";

    private AmlDataSchemaConverter() {
    }

    public static PropertyDescriptor convertToPropertyDescriptor(final AmlDataSchema amlDataSchema) {
        final String attributeName = amlDataSchema.getAttributeName();
        final String attributeType = amlDataSchema.getAttributeType();

        // For example, type "binary" matches here, while "Numeric" reaches the next branch; a null
        // type fails both checks, because equalsIgnoreCase returns false for null.
        if (BINARY_TYPE.equalsIgnoreCase(attributeType)) {
            return DomainSpecificLanguage.booleanProperty()
                    .key(attributeName)
                    .label(attributeName)
                    .isExpressionable(true)
                    .displayMode(BooleanDisplayMode.RADIO_BUTTON)
                    .build();
        } else if (NUMERIC_TYPE.equalsIgnoreCase(attributeType)) {
            return DomainSpecificLanguage.doubleProperty()
                    .key(attributeName)
                    .label(attributeName)
                    .isExpressionable(true)
                    .build();
        }
        // This is the fallback for any other type string, so an unrecognized schema type still
        // produces a usable text property.
        return DomainSpecificLanguage.textProperty()
                .key(attributeName)
                .label(attributeName)
                .isExpressionable(true)
                .build();
    }
}
