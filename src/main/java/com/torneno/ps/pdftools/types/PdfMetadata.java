/*
 * Carries a PDF's document information (page count, title, author, subject, creator, producer and
 * two dates) and its protection flags as a JAXB type mapped through its fields. Every field is a
 * wrapper type, so null marks a value that was never set, and JAXB omits that element on output.
 * Its namespace is urn:talsatra:ps:pdftools, unlike the bookmark and signature types. The
 * accessors only store and return the fields, with no defaults or checks.
 */
package com.torneno.ps.pdftools.types;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, propOrder must name every mapped field exactly once; adding or renaming a
 * field without updating this list makes JAXB reject the class when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfMetadata", namespace = "urn:talsatra:ps:pdftools", propOrder = {
	"pageCount",
	"title",
	"author",
	"subject",
	"creator",
	"producer",
	"creationDate",
	"modificationDate",
	"canAssembleDocument",
	"canExtractContent",
	"canFillInForm",
	"canModify",
	"canModifyAnnotations",
	"canPrint",
	"canPrintDegraded",
	"isEncrypted",
	"isOwnerPermission",
	"isReadOnly"
})
public class PdfMetadata {
	
	//Document Information
	@XmlElement
    protected Integer pageCount;
	@XmlElement
	protected String title;
	@XmlElement
	protected String author;
	@XmlElement
	protected String subject;
	@XmlElement
	protected String creator;
	@XmlElement
	protected String producer;
	// java.util.Date values marshal as xsd:dateTime; the timezone in the output comes from JAXB's
	// default conversion, not from this class.
	@XmlElement
	protected Date creationDate;
	@XmlElement
	protected Date modificationDate;
	
	// Document Protection Information
	@XmlElement
	protected Boolean canAssembleDocument;
	@XmlElement
	protected Boolean canExtractContent;
	@XmlElement
	protected Boolean canFillInForm;
	@XmlElement
	protected Boolean canModify;
	@XmlElement
	protected Boolean canModifyAnnotations;
	@XmlElement
	protected Boolean canPrint;
	@XmlElement
	protected Boolean canPrintDegraded;
	// Element names come from the field names, so these appear as isEncrypted, isOwnerPermission
	// and isReadOnly, regardless of the getIs-style accessor names.
	@XmlElement
	protected Boolean isEncrypted;
	@XmlElement
	protected Boolean isOwnerPermission;
	@XmlElement
	protected Boolean isReadOnly;
	
	// Needed by JAXB to create instances during unmarshalling.
	public PdfMetadata() {}

    public void setPageCount (Integer pageCount) { this.pageCount = pageCount; }
    public void setTitle (String title) { this.title = title; }
    public void setAuthor (String author) { this.author = author; }
    public void setSubject (String subject) { this.subject = subject; }
    public void setCreator (String creator) { this.creator = creator; }
    public void setProducer (String producer) { this.producer = producer; }
    public void setCreationDate (Date creationDate) { this.creationDate = creationDate; }
    public void setModificationDate (Date modificationDate) { this.modificationDate = modificationDate;}
    public void setCanAssembleDocument (Boolean canAssembleDocument) { this.canAssembleDocument = canAssembleDocument; }
    public void setCanExtractContent (Boolean canExtractContent) { this.canExtractContent = canExtractContent; }
    public void setCanFillInForm (Boolean canFillInForm) { this.canFillInForm = canFillInForm; }  
    public void setCanModify (Boolean canModify) { this.canModify = canModify; }
    public void setCanModifyAnnotations (Boolean canModifyAnnotations) { this.canModifyAnnotations = canModifyAnnotations; }
    public void setCanPrint (Boolean canPrint) {this.canPrint = canPrint; }
    public void setCanPrintDegraded (Boolean canPrintDegraded) { this.canPrintDegraded = canPrintDegraded; }
    public void setIsEncrypted (Boolean isEncrypted) { this.isEncrypted = isEncrypted; }
    public void setIsOwnerPermission (Boolean isOwnerPermission) { this.isOwnerPermission = isOwnerPermission; }
    public void setIsReadOnly (Boolean isReadOnly) { this.isReadOnly = isReadOnly; }
    
    public Integer getPageCount() { return pageCount; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getSubject() { return subject; }
    public String getCreator() { return creator; }
    public String getProducer() { return producer; }
    public Date getCreationDate() { return creationDate; }
    public Date getModificationDate() { return modificationDate; }
    public Boolean getCanAssembleDocument() { return canAssembleDocument; }
    public Boolean getCanExtractContent() { return canExtractContent; }
    public Boolean getCanFillInForm() { return canFillInForm; }  
    public Boolean getCanModify() { return canModify; }
    public Boolean getCanModifyAnnotations() { return canModifyAnnotations; }
    public Boolean getCanPrint() { return canPrint; }
    public Boolean getCanPrintDegraded() { return canPrintDegraded; }
    public Boolean getIsEncrypted() { return isEncrypted; }
    public Boolean getIsOwnerPermission() { return isOwnerPermission; }
    public Boolean getIsReadOnly() { return isReadOnly; }
	
}
