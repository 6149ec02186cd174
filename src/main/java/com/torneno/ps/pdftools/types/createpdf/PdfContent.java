/*
 * Positioned block of sections to draw on a page, with getters that supply defaults for unset
 * fields. The page number is normalized by getPage, and compareTo orders blocks by that normalized
 * value, so every ordering decision goes through the getters rather than the raw fields.
 */
package com.torneno.ps.pdftools.types.createpdf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfContent", namespace = "urn:talsatra:ps:pdftools", propOrder = {
    "page",
    "xPercent",
    "yPercent",
    "angle",
    "sections"
})
public class PdfContent implements Comparable<PdfContent> {
    
    // FIELDS
    
    @XmlElement
    public Integer page;
    @XmlElement
    protected Double xPercent;
    @XmlElement
    protected Double yPercent;
    @XmlElement
    protected Double angle;
    @XmlElement
    protected List<PdfSection> sections;
    
    /**
     * No argument default constructor
     */
    public PdfContent() {}
    
    // PUBLIC METHODS
    
    public void setPage (Integer page) { this.page = page; }
    public void setAngle (Double angle) { this.angle = angle; }
    public void setxPercent (Double xPercent) { this.xPercent = xPercent; }
    public void setyPercent (Double yPercent) { this.yPercent = yPercent; }
    public void setSections (List<PdfSection> sections) { this.sections = sections; }
    
    // Null becomes 0 and any negative becomes -1, e.g. -7 gives -1, so callers see only 0, -1 or a
    // positive page.
    public Integer getPage () {
        if (page == null) {
            return 0;
        }
        if (page <= -1) {
            return -1;
        }
        return page; 
    }
    
    // Default position is 5% across and 95% on the other axis.
    public Double getXPercent () { return xPercent == null ? 5.0 : xPercent; }
    public Double getYPercent () { return yPercent == null ? 95.0 : yPercent; }
    public Double getAngle () { return angle == null ? 0.0 : angle; }
    // When unset, returns a new empty list that is not stored, so items added to it are lost.
    public List<PdfSection> getSections () { return sections == null ? new ArrayList<PdfSection>() : sections; }

    // Sorts positive pages ascending, then page 0, then -1 last; e.g. pages 3, 0, -1, 1 sort to 1,
    // 3, 0, -1. Null and 0 compare equal because both normalize to 0.
    @Override
    public int compareTo (PdfContent that) {
        if (this.getPage().equals(that.getPage())) {
            return 0;
        }
        if (this.getPage() == -1) {
            return 1;
        }
        if (that.getPage() == -1) {
            return -1;
        }
        if (this.getPage() == 0) {
            return 1;
        }
        if (that.getPage() == 0) {
            return -1;
        }
        if (this.getPage() > that.getPage()) {
            return 1;
        }
        return -1;
    }
    
}
