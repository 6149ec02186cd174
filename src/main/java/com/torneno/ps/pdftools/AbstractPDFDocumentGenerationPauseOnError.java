/*
 * Base for smart services that write a PDF to a temporary file and store it in the repository, as
 * a new document in a folder or as a new version of an existing one. run creates the temp file and
 * lets the subclass fill it through runSmartService. createDocument then registers the entry, and
 * writeDocument copies the bytes into it. On failure, PauseOnError decides whether run throws a
 * localized SmartServiceException or finishes normally with the ErrorOccurred and ErrorText
 * outputs set.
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
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;

/**
* Parent class for PDF Modification smart services that can either pause on error or report it in outputs
* 
*/

public abstract class AbstractPDFDocumentGenerationPauseOnError extends TalsatraSmartService {

	private static final Logger LOG = Logger.getLogger(AbstractPDFDocumentGenerationPauseOnError.class);

	protected ContentService cs;

	private Boolean createNewDocument;
	private String newDocumentName;
	private String newDocumentDesc;
	private Long saveInFolder;
	private Long existingDocument;
	private Boolean pauseOnError;
	/**
	 * Starts as false and is set only in run's catch block, so a run that succeeds reports false.
	 */
	private Boolean errorOccurred = false;
	private String errorText;

	/**
	 * Set by createDocument; it can already hold an id when the failure happens later, inside
	 * writeDocument.
	 */
	private Long newDocumentCreated;

	/* Keys for localization */
	protected static final String CONTENT_ERROR_USER_MSG = "contents.error.userMsg";
	protected static final String CONTENT_ERROR_ALERT_MSG = "contents.error.alertMsg";

	public AbstractPDFDocumentGenerationPauseOnError(ContentService cs) {
		this.cs = cs;
	}

	/**
	 * Same order as the other base: subclass output first, then storage, with the temp file
	 * removed in finally. Every failure is logged and sets ErrorOccurred. With PauseOnError true
	 * the failure is rethrown with the temp file as the message argument; otherwise the exception
	 * message becomes ErrorText and run returns normally.
	 */
	public void run() throws SmartServiceException {
		File tempPdf = null;
		try {
			tempPdf = File.createTempFile("pdftools", ".pdf");
			runSmartService(tempPdf);
			createDocument(tempPdf);
		} catch (Exception e) {
			errorOccurred = true;
			LOG.error(e);
			if (pauseOnError) {
				throw createException(e, CONTENT_ERROR_USER_MSG, CONTENT_ERROR_ALERT_MSG, new Object[] { tempPdf });
			} else {
				errorText = e.getMessage();
			}
		} finally {
			if (tempPdf != null) {
				tempPdf.delete();
			}
		}
	}

	/**
	 * Subclass hook that must write the full output PDF into the empty temp file; any exception it
	 * throws goes through run's error handling.
	 */
	abstract void runSmartService(File tempPdf) throws Exception;

	/**
	 * Adds at most one error: the name is checked before the folder in new-document mode, and only
	 * ExistingDocument is required in version mode.
	 */
	@Override
	public void validate(MessageContainer messages) {
		if (createNewDocument) {
			if (newDocumentName == null || newDocumentName.isEmpty()) {
				messages.addError("NewDocumentName", "newdocumentname.missing");
			} else if (saveInFolder == null) {
				messages.addError("SaveInFolder", "saveinfolder.missing");
			}
		} else if (existingDocument == null) {
			messages.addError("ExistingDocument", "existingdocument.missing");
		}
	}

	/**
	 * The entry must exist before writeDocument runs, because the stored file path is looked up by
	 * its id. For a version, parent, name and extension come from the current version and the id
	 * is copied, so createVersion appends to the same document. A non-empty NewDocumentName or
	 * NewDocumentDesc overrides the old value; otherwise the old description is kept.
	 */
	private void createDocument(File source) throws InvalidContentException, StorageLimitException, PrivilegeException,
	InsufficientNameUniquenessException, DuplicateUuidException, InvalidVersionException, NotLockOwnerException,
	PendingApprovalException, ContentExpiredException, IOException {
		if (createNewDocument) {
			Document doc = new Document();
			doc.setName(newDocumentName);
			doc.setDescription(newDocumentDesc);
			doc.setExtension("pdf");
			doc.setParent(saveInFolder);
			doc.setSize((int) source.length());
			newDocumentCreated = cs.create(doc, ContentConstants.UNIQUE_NONE);
		} else {
			Document oldVersionDoc = (Document) cs.getVersion(existingDocument, ContentConstants.VERSION_CURRENT);
			Document newVersionDoc = new Document(oldVersionDoc.getParent(), oldVersionDoc.getName(), oldVersionDoc.getExtension());
			newVersionDoc.setId(oldVersionDoc.getId());
			newVersionDoc.setSize((int) source.length());
			if (newDocumentName != null && !newDocumentName.isEmpty()) {
				newVersionDoc.setName(newDocumentName);
			}
			if (newDocumentDesc != null && !newDocumentDesc.isEmpty()) {
				newVersionDoc.setDescription(newDocumentDesc);
			} else {
				newVersionDoc.setDescription(oldVersionDoc.getDescription());
			}
			newDocumentCreated = (cs.createVersion(newVersionDoc, ContentConstants.UNIQUE_NONE)).getId()[0];
		}
		writeDocument(source);
	}

	/**
	 * Streams the temp file into the repository's stored file for the new id. closeQuietly ignores
	 * close failures, but copy failures reach run's catch.
	 */
	private void writeDocument(File source) throws IOException, InvalidContentException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(cs.getInternalFilename(getNewDocumentCreated()));
			IOUtils.copy(fis, fos);
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Uses this.getClass(), so the exception names the concrete subclass. The user and alert
	 * messages both get the given keys and args, and then the builder appends the cause to both
	 * argument lists. From run that gives the temp file followed by the cause.
	 */
	protected SmartServiceException createException(Throwable t, String userKey, String alertKey, Object[] args) {
		SmartServiceException.Builder b = new SmartServiceException.Builder(this.getClass(), t);
		b.userMessage(userKey, args);
		b.alertMessage(alertKey, args);
		b.addCauseToUserMessageArgs();
		b.addCauseToAlertMessageArgs();
		return b.build();
	}

	@Input(required = Required.ALWAYS)
	@Name("CreateNewDocument")
	public void setCreateNewDocument(Boolean val) {
		this.createNewDocument = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("NewDocumentName")
	public void setNewDocumentName(String val) {
		newDocumentName = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("NewDocumentDesc")
	public void setNewDocumentDesc(String val) {
		newDocumentDesc = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("SaveInFolder")
	@FolderDataType
	public void setSaveInFolder(Long val) {
		saveInFolder = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("ExistingDocument")
	@DocumentDataType
	public void setExistingDocument(Long val) {
		existingDocument = val;
	}

	/**
	 * Defaults to false, so unless it is set, failures are reported through the outputs instead of
	 * being thrown.
	 */
	@Input(required = Required.ALWAYS, defaultValue = "false")
	@Name("PauseOnError")
	public void setPauseOnError(Boolean val) {
		pauseOnError = val;
	}

	@Name("ErrorOccurred")
	public Boolean getErrorOccurred() {
		return errorOccurred;
	}

	@Name("ErrorText")
	public String getErrorText() {
		return errorText;
	}

	@Name("NewDocumentCreated")
	@DocumentDataType
	public Long getNewDocumentCreated() {
		return newDocumentCreated;
	}
}
