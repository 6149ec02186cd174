/*
 * Bookmark entry (a name and a page number) mapped by JAXB through its fields, with name
 * marshalled before pageNumber; the accessors are for Java callers, not for marshalling.
 */
package com.torneno.ps.pdftools.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfBookmark", namespace = "http://types.torneno.com/ps", propOrder = {
    "name",
    "pageNumber"
})
public class PdfBookmark {

    @XmlElement
    protected String name;
    // Public as well as exposed by accessors, and stored unchecked, so any value, including null
    // or a negative number, is kept as given.
    @XmlElement
    public Integer pageNumber;
    
    public PdfBookmark() {}
    
    public void setName(String name) { this.name = name; }
    public void setPageNumber(Integer pageNumber) { this.pageNumber = pageNumber; }
    
    public String getName() { return name; }
    public Integer getPageNumber() { return pageNumber; }
    
}
