/*
 * Text string with an optional style, mapped by JAXB.
 */
package com.torneno.ps.pdftools.types.createpdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfText", namespace = "urn:talsatra:ps:pdftools", propOrder = {
	"style",
	"value"
})
public class PdfText {
	
	@XmlElement
    protected PdfStyle style;
	@XmlElement
    protected String value;
	
	/**
	 * No argument default constructor
	 */
	public PdfText() { }
	
	// PUBLIC METHODS
	
	public void setStyle (PdfStyle style) { this.style = style; }
	public void setValue (String value) { this.value = value; }

	public PdfStyle getStyle () {return style; }
	// Null becomes an empty string; the style getter still returns null when unset.
	public String getValue () { return value == null ? "" : value; }
	
}
