/*
 * An immutable pair of an attribute name and its type string, which AmlDataSchemaConverter reads
 * to choose the kind of property descriptor.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

public class AmlDataSchema {
    private final String attributeName;
    private final String attributeType;

    public AmlDataSchema(final String name, final String type) {
        this.attributeName = name;
        this.attributeType = type;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeType() {
        return attributeType;
    }
}
