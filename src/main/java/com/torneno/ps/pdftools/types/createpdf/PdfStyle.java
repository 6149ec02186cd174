/*
 * Font name, size and color, mapped by JAXB and shared by sections and text items.
 */
package com.torneno.ps.pdftools.types.createpdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfStyle", namespace = "urn:talsatra:ps:pdftools", propOrder = {
	"font",
	"fontSize",
	"color"
})
public class PdfStyle {

	@XmlElement
    protected String font;
	@XmlElement
    protected Float fontSize;
	@XmlElement
    protected PdfColor color;
	
	/**
	 * No argument default constructor
	 */
	public PdfStyle() {}
	
	// PUBLIC METHODS
	
	public void setFont (String font) { this.font = font; }
	public void setFontSize (Float fontSize) { this.fontSize = fontSize; }
	public void setColor (PdfColor color) { this.color = color; }
	
	// Unlike PdfColor, these getters apply no defaults, so callers must handle null for any unset
	// attribute.
	public String getFont () { return font; }
	public Float getFontSize () { return fontSize; }
	public PdfColor getColor () { return color; }
	
}
