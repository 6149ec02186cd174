/*
 * Image options (a document number, a JPEG-style quality percentage and a scale factor) mapped by
 * JAXB, with getters that normalize quality and scale.
 */
package com.torneno.ps.pdftools.types.createpdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfImage", namespace = "urn:talsatra:ps:pdftools", propOrder = {
	"document",
	"quality",
	"scale"
})
public class PdfImage {

	@XmlElement
    protected Long document;
	@XmlElement
    protected Integer quality;
	@XmlElement
	protected Float scale;
	
	/**
	 * No argument default constructor
	 */
	public PdfImage () {}
	
	// PUBLIC METHODS
	
    public void setDocument (Long document) { this.document = document; }
	public void setQuality (Integer quality) { this.quality = quality; }
    public void setScale (Float scale) { this.scale = scale; }
	
	public Long getDocument () { return document; }
	// Maps a 0–100 percentage to 0.0–1.0, e.g. 75 gives 0.75; null or out-of-range values such as
	// 150 give 1.0.
	public Float getQuality () { return quality == null || quality > 100 || quality < 0 ? 1 : ((float)quality) / 100; }
    // A negative scale returns null, so it is treated the same as an unset scale.
    public Float getScale () { return scale == null || scale < 0 ? null : scale; }

	
}
