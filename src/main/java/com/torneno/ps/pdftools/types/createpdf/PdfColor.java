/*
 * RGB color whose components are mapped by JAXB as nullable integers, with getters that read any
 * unset component as 0.
 */
package com.torneno.ps.pdftools.types.createpdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfColor", namespace = "urn:talsatra:ps:pdftools", propOrder = {
    "r",
    "g",
    "b"
})
public class PdfColor {
    
    @XmlElement
    protected Integer r;
    
    @XmlElement
    protected Integer g;
    
    @XmlElement
    protected Integer b;
    
    /**
     * No argument default constructor
     */
    public PdfColor () {}
    
    // PUBLIC METHODS
    
    public void setR (Integer r) { this.r = r; }
    public void setG (Integer g) { this.g = g; }
    public void setB (Integer b) { this.b = b; }
    
    // A fully unset color reads as (0,0,0). No clamping is applied, so a stored 300 or -5 is
    // returned unchanged.
    public Integer getR () { return r == null ? 0 : r; }
    public Integer getG () { return g == null ? 0 : g; }
    public Integer getB () { return b == null ? 0 : b; }
    
}
