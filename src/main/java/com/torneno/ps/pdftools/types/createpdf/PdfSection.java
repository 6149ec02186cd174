/*
 * Group of components sharing one optional style, mapped by JAXB; a PdfContent holds a list of
 * these.
 */
package com.torneno.ps.pdftools.types.createpdf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfSection", namespace = "urn:talsatra:ps:pdftools", propOrder = {
    "style",
    "components"
})
public class PdfSection {
	
	@XmlElement
    protected PdfStyle style;
	// Typed as Object, so the list carries no compile-time type for its elements.
	@XmlElement
	protected List<Object> components;
	
	public PdfSection() { }

	// PUBLIC METHODS
	
	public void setStyle (PdfStyle style) { this.style = style; }
	public void setComponents (List<Object> components) { this.components = components; }
	
	public PdfStyle getStyle () { return style; }
	// When unset, returns a new empty list that is not stored, so additions to it do not persist.
	public List<Object> getComponents () { return components == null ? new ArrayList<Object>() : components; }

}
