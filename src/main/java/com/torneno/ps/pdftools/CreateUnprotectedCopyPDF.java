/*
 * Makes an unencrypted copy of a password-protected PDF stored in the content service. run opens
 * the stored file and loads it with the given password, then marks all security for removal. It
 * creates a new pdf document record in the target folder, writes the decrypted bytes into that
 * record's internal file and updates its stored size. Exceptions are caught and reported through
 * the Error and ErrorMessage outputs instead of being thrown, and a finally block closes the
 * document and the input stream.
 */
package com.torneno.ps.pdftools;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.TalsatraSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({ "ProtectedDocument", "DocumentPassword", "NewDocumentName", "SaveInFolder", "NewDocumentCreated", "Error", "ErrorMessage" })
public class CreateUnprotectedCopyPDF extends TalsatraSmartService {

	private static final Logger LOG = Logger.getLogger(CreateUnprotectedCopyPDF.class);

	protected ContentService cs;

	private Long protectedDocument;
	private String documentPassword;

	private String newDocumentName;
	private Long saveInFolder;

	// Set as soon as the new content record is created, so it holds that id even if a later step
	// fails.
	private Long newDocumentCreated;

	private boolean error;
	private String errorMessage;

	public CreateUnprotectedCopyPDF(ContentService cs) {
		this.cs = cs;
	}

	@Override
	public void run() throws SmartServiceException {

		// inits
		errorMessage = "";
		// Outputs are reset at the start of each run so a previous run's result does not carry
		// over.
		error = false;
		InputStream protectedDocStream = null;
		PDDocument pdf = null;

		try {
			String protectedDocFileName = cs.getInternalFilename(protectedDocument);
			protectedDocStream = Files.newInputStream(Paths.get(protectedDocFileName), StandardOpenOption.READ);

			// open protected PDF document and remove it's protection in memory (also see finally block)
			pdf = PDDocument.load(protectedDocStream, documentPassword);
			// PDFBox drops the encryption when the document is next saved, so the copy written
			// below has no password.
			pdf.setAllSecurityToBeRemoved(true);

			// create new unprotected PDF document in file system
			Document newDoc = new Document();
			newDoc.setName(newDocumentName);
			newDoc.setExtension("pdf");
			newDoc.setParent(saveInFolder);

			// The record must exist before its internal file name can be fetched and written to.
			newDocumentCreated = cs.create(newDoc, ContentConstants.UNIQUE_NONE);
			String newDocumentFileName = cs.getInternalFilename(newDocumentCreated);

			// save the document in memory to the file system and close it (also see finally block)
			try (FileOutputStream out = new FileOutputStream(newDocumentFileName)) {
				pdf.save(out);
			}
			pdf.close();

			// set size of newly created file
			cs.setSizeOfDocumentVersion(newDocumentCreated);
		}
		catch (Exception e) {
			// The exception is logged, error becomes true and errorMessage takes the localized
			// message; nothing is rethrown.
			LOG.error("Error while making an unprotected copy of the PDF document: " + protectedDocument, e);
			error = true;
			errorMessage = e.getLocalizedMessage();
		}
		finally {
			// release used resources
			try {
				// The null checks cover failures that happen before the document or stream was
				// opened.
				if (pdf != null) {
					pdf.close();
				}
				if (protectedDocStream != null) {
					protectedDocStream.close();
				}
			}
			catch (Exception e) {
				// Close failures are only logged and leave the Error and ErrorMessage outputs
				// unchanged.
				LOG.error("Error while closing resources: " + e.getMessage());
			}
		}

	}

	@Input(required = Required.ALWAYS)
	@Name("ProtectedDocument")
	@DocumentDataType
	public void setProtectedDocument(Long val) {
		protectedDocument = val;
	}

	// Used as the decryption password when the protected file is loaded.
	@Input(required = Required.ALWAYS)
	@Name("DocumentPassword")
	public void setDocumentPassword(String val) {
		documentPassword = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("NewDocumentName")
	public void setNewDocumentName(String val) {
		newDocumentName = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("SaveInFolder")
	@FolderDataType
	public void setSaveInFolder(Long val) {
		saveInFolder = val;
	}

	@Name("NewDocumentCreated")
	@DocumentDataType
	public Long getNewDocumentCreated() {
		return newDocumentCreated;
	}

	@Name("Error")
	public boolean getError() {
		return error;
	}

	@Name("ErrorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

}
