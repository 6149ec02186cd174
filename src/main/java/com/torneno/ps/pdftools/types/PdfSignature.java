/*
 * Signature details (signer name, signing date and reason) mapped by JAXB through its fields, in
 * the order name, date, reason.
 */
package com.torneno.ps.pdftools.types;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfSignature", namespace = "http://types.torneno.com/ps", propOrder = {
    "name",
    "date",
    "reason"
})
public class PdfSignature {

    @XmlElement
    protected String name;
    @XmlElement
    protected Date date;
    @XmlElement
    protected String reason;
    
    // Protected so JAXB can instantiate it while Java callers go through the three-argument
    // constructor.
    protected PdfSignature() { }
    
    // Delegates to the setters, which store values unchecked, so null arguments are kept as null.
    public PdfSignature(String name, Date date, String reason) { 
        setName(name);
        setDate(date);
        setReason(reason);
    }
    
    public void setName(String name) { this.name = name; }
    public void setDate(Date date) { this.date = date; }
    public void setReason(String reason) {this.reason = reason; }
    
    public Date getDate() { return date; }
    public String getName() { return name; }
    public String getReason() { return reason; }
}
