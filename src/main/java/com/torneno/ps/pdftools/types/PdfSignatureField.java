/*
 * JAXB reads and writes the two fields directly, not through the accessors, and always emits name
 * before value as propOrder sets.
 */
package com.torneno.ps.pdftools.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs a signature field's name with its signature. The nested PdfSignature also carries its own
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfSignatureField", namespace = "http://types.torneno.com/ps", propOrder = {
    "name",
    "value"
})
public class PdfSignatureField {

    @XmlElement
    protected String name;
    @XmlElement
    protected PdfSignature value;

    // JAXB needs this no-argument constructor to build the object before filling its fields when
    // reading XML.
    protected PdfSignatureField() { }
    
    // Neither argument is checked, so either may be null; JAXB then leaves that element out of the
    // output.
    public PdfSignatureField(String name, PdfSignature value) { 
        setName(name);
        setValue(value);
    }
    
    public void setName(String name) { this.name = name; }
    public void setValue(PdfSignature value) { this.value = value; }
    
    public String getName() { return name; }
    public PdfSignature getValue() { return value; }
}
