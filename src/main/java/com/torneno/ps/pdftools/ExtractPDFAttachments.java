/*
 * Pulls every embedded file out of the file-attachment annotations of a PDF stored as a content
 * document, and saves each one as a new document in a target folder. run calls runSmartService,
 * which loads the source PDF from its internal file path and walks its pages. extractFilesFromPage
 * picks out the attachments, getEmbeddedFile chooses one embedded stream, and createDocument with
 * writeDocument creates the document and fills it with the bytes. The new document ids and the
 * annotation texts build up in two lists that back the Attachments and Contexts outputs. Any
 * exception is turned into the ErrorOccurred and ErrorText outputs instead of being thrown.
 */
package com.torneno.ps.pdftools;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.TalsatraSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({"Document", "SaveInFolder", "ErrorOccurred", "ErrorText", "Attachments", "Contexts"})
public class ExtractPDFAttachments extends TalsatraSmartService {
    private static final Logger LOG = Logger.getLogger(ExtractPDFAttachments.class);

    // Content service used to find the source PDF's file on disk, and to create the extracted
    // documents and locate their files.
    private ContentService cs;
    
    private Long document;
    private Long saveInFolder;
    private boolean errorOccurred = false;
    private String errorText;
    // Ids of the created documents, in page order and then annotation order within a page; kept
    // index-aligned with contextList because both are added for the same attachment.
    private List<Long> attachmentList = new ArrayList<Long>();
    private List<String> contextList = new ArrayList<String>();
    
    public ExtractPDFAttachments(ContentService cs) {
    	this.cs = cs;
    }

    // Catches every exception from the extraction, so the process sees failure only through
    // ErrorOccurred and ErrorText; documents created before the failure stay in the Attachments
    // output.
    @Override
    public void run() {
        try {
        	runSmartService();
        } catch (Exception e) {
            errorOccurred = true;
            errorText = e.getMessage();
            LOG.error(errorText, e);
        }
    }

    // Needs document and saveInFolder to be set first; it reads the current version of the source
    // document, not a chosen one.
    public void runSmartService() 
    	throws SmartServiceException, PrivilegeException, InvalidContentException, InvalidVersionException, IOException, StorageLimitException, InsufficientNameUniquenessException, DuplicateUuidException, NotLockOwnerException, PendingApprovalException, ContentExpiredException {
    	//get folder of the source document
    	String fileName = cs.getInternalFilename(cs.getVersionId(document, ContentConstants.VERSION_CURRENT));
    	File pdfFile = new File(fileName);
    	// Directory of the source file plus a trailing separator, so appending an attachment name
    	// gives a full path, e.g. /store/a/ plus report.xlsx.
    	String filePath = pdfFile.getParent() + System.getProperty("file.separator");
    	
		// try-with-resources closes the loaded PDF even when extraction fails on a later page.
		try (PDDocument pdfDoc = PDDocument.load(pdfFile)) {
	        for (PDPage page : pdfDoc.getPages()) {
	        	extractFilesFromPage(page, filePath);
	        }
		}
    }
    
    private void extractFilesFromPage(PDPage page, String filePath) 
        throws IOException, PrivilegeException, InvalidContentException, StorageLimitException, InsufficientNameUniquenessException, DuplicateUuidException, InvalidVersionException, NotLockOwnerException, PendingApprovalException, ContentExpiredException {
        // Only file-attachment annotations whose file specification is a complex one with an
        // embedded stream produce output; every other annotation is skipped and adds no Contexts
        // entry.
        for (PDAnnotation annotation : page.getAnnotations()) {
            if (annotation instanceof PDAnnotationFileAttachment) {
            	PDAnnotationFileAttachment annotationFileAttachment = (PDAnnotationFileAttachment) annotation;
                PDFileSpecification fileSpec = annotationFileAttachment.getFile();
                if (fileSpec instanceof PDComplexFileSpecification) {
                	PDComplexFileSpecification complexFileSpec = (PDComplexFileSpecification) fileSpec;
                	PDEmbeddedFile embeddedFile = getEmbeddedFile(complexFileSpec);
        	    	if (embeddedFile != null) {
        	    		// The annotation's text is recorded just before its document is created,
        	    		// so Contexts entry n describes Attachments entry n.
        	    		contextList.add(annotation.getContents());
        	    		extractFile(filePath, complexFileSpec.getFilename(), embeddedFile);
        	    	}
                }
            }
        }
    }
    
	private void extractFile(String filePath, String filename, PDEmbeddedFile embeddedFile) 
		throws IOException, PrivilegeException, InvalidContentException, StorageLimitException, InsufficientNameUniquenessException, DuplicateUuidException, InvalidVersionException, NotLockOwnerException, PendingApprovalException, ContentExpiredException {
		// The joined path only carries the attachment's file name on to createDocument, where the
		// base name and extension are taken from it.
		String embeddedFilename = filePath + filename;
		File file = new File(embeddedFilename);
		createDocument(file, embeddedFile);
	}
	
	// Returns the first embedded stream found, trying the Unicode, DOS, Mac and Unix variants
	// before the generic one; a null spec or no stream gives null, which the caller treats as no
	// attachment.
	private PDEmbeddedFile getEmbeddedFile(PDComplexFileSpecification fileSpec) {
    	PDEmbeddedFile embeddedFile = null;
    	if (fileSpec != null) {
		    embeddedFile = fileSpec.getEmbeddedFileUnicode();
		    if (embeddedFile == null) {
		    	embeddedFile = fileSpec.getEmbeddedFileDos();
		    }
		    if (embeddedFile == null) {
		    	embeddedFile = fileSpec.getEmbeddedFileMac();
		    }
		    if (embeddedFile == null) {
		    	embeddedFile = fileSpec.getEmbeddedFileUnix();
		    }
		    if (embeddedFile == null) {
		    	embeddedFile = fileSpec.getEmbeddedFile();
		    }
    	}
	    return embeddedFile;
	}
    
    private void createDocument(File source, PDEmbeddedFile embeddedFile) 
        throws InvalidContentException, StorageLimitException, PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException, InvalidVersionException, NotLockOwnerException, PendingApprovalException, ContentExpiredException, IOException {
        Document doc = new Document();
        // Name and extension come from the attachment's file name: report.final.xlsx gives name
        // report.final and extension xlsx, and a name without a dot gives an empty extension.
        doc.setName(FilenameUtils.getBaseName(source.getName()));
        doc.setExtension(FilenameUtils.getExtension(source.getName()));
        doc.setParent(saveInFolder);
        doc.setSize(embeddedFile.getSize());
        
        Long docId = cs.create(doc, ContentConstants.UNIQUE_NONE);
        // The id is recorded as soon as the document exists, before its content is written.
        attachmentList.add(docId);
        writeDocument(source, docId, embeddedFile);
    }
    
    private void writeDocument(File source, Long docId, PDEmbeddedFile embeddedFile) 
        throws IOException, InvalidContentException {
    	FileOutputStream fos = null;
        try {
            // Writes the decoded embedded bytes into the file that backs the new document;
            // closeQuietly in finally releases the stream whether or not the write succeeds.
            fos = new FileOutputStream(cs.getInternalFilename(docId));
            fos.write(embeddedFile.toByteArray());
        } finally {
        	IOUtils.closeQuietly(fos);
        }
    }
    
    @Input(required = Required.ALWAYS)
    @Name("Document")
    @DocumentDataType
    public void setDocument(Long val) {
        this.document = val;
    }
    
    @Input(required = Required.ALWAYS)
    @Name("SaveInFolder")
    @FolderDataType
    public void setSaveInFolder(Long val) {
        this.saveInFolder = val;
    }
    
    @Name("ErrorOccurred")
    public boolean getErrorOccurred() {
        return errorOccurred;
    }

    @Name("ErrorText")
    public String getErrorText() {
        return errorText;
    }

    @Name("Attachments")
    @DocumentDataType
    public Long[] getAttachments() {
        // Copies the collected ids into an array, which is empty when no attachment was found.
        return attachmentList.toArray(new Long[0]);
    }
    
    @Name("Contexts")
    public String[] getContexts() {
        return contextList.toArray(new String[0]);
    }
}
