/*
 * Carries one form field's partial name and text value for the XML binding. It is read and written
 * directly on its fields, in the order name then value, under the ps types namespace.
 */
package com.torneno.ps.pdftools.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A form field to fill: its partial name and the text value to set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfField", namespace = "http://types.torneno.com/ps", propOrder = {
    "name",
    "value"
})
public class PdfField {

    @XmlElement
    protected String name;
    @XmlElement
    protected String value;

    // JAXB needs the no-argument constructor to create instances while unmarshalling.
    public PdfField() {}

    public void setName(String name) { this.name = name; }
    public void setValue(String value) { this.value = value; }

    public String getName() { return name; }
    public String getValue() { return value; }

}
