/*
 * Writes a password-encrypted copy of a stored PDF into a chosen folder. run loads the source file
 * and builds access permissions from the ReadOnly and AllowPrinting inputs. It then protects the
 * document with a 256-bit standard protection policy and saves it straight into a new content
 * upload. On success, the new content id and a true IsSuccess are exposed; on an exception, only
 * ErrorMessage is set and the exception is logged, not rethrown. The constructor sets the defaults
 * used when optional inputs are absent: printing allowed and not read-only.
 */
package com.torneno.ps.pdftools;

import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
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

import java.io.File;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({"DocumentToEncrypt", "Destination", "EncryptedDocumentName", "OwnerPassword", "UserPassword", "ReadOnly", "AllowPrinting", "EncryptedDocument", "ErrorMessage", "IsSuccess"})
public class EncryptPDFSmartService extends TalsatraSmartService {
	
	// Extension given to the new encrypted document.
	private final static String DOC_EXT = "pdf";
	private static final Logger LOG = Logger.getLogger(EncryptPDFSmartService.class);
	
	private Long documentToEncryptId;
	// Stays null unless the save and content id lookup complete.
	private Long encryptedDocumentId;
	private Long destinationId;
	private String ownerPassword;
	private String userPassword;
	private String encryptedDocumentName;
	private String errorMessage;
	// Turns true only after the save and content id lookup have both succeeded.
	private boolean isSuccess;
	private boolean isReadOnly;
	private boolean allowPrinting;
	private final ContentService contentService;

	public EncryptPDFSmartService(ContentService contentService) {
		super();
		this.contentService = contentService;
		
		isSuccess = false;
		errorMessage = null;
		allowPrinting = true;
		isReadOnly = false;
	}

	@Override
	public void run() throws SmartServiceException {
		// The document record is built before the try block, with its folder and name taken
		// straight from the inputs.
		Document encryptedDocument = new Document(destinationId, encryptedDocumentName, DOC_EXT);
		try {
			File file = new File(contentService.getInternalFilename(documentToEncryptId));
			try( //Trying with resources, streams and document will be automatically closed
					ContentOutputStream stream = contentService
							.upload(encryptedDocument, ContentConstants.UNIQUE_NONE);
					PDDocument doc = PDDocument.load(file)) {
				//Set the permissions
				AccessPermission permissions = new AccessPermission();
				// Printing is set independently of ReadOnly, so a read-only copy can still be
				// printable.
				permissions.setCanPrint(allowPrinting);			
				
				//Make the doc read only: take away the permissions to modify it
				permissions.setCanModify(!isReadOnly);
				permissions.setCanModifyAnnotations(!isReadOnly);
				permissions.setCanFillInForm(!isReadOnly);
				// With ReadOnly true, all four of these permissions become false; with the default
				// of false, they all stay true.
				permissions.setCanAssembleDocument(!isReadOnly);

				// Without an owner password, a random one is used so the user password does not grant owner rights.
				String effectiveOwnerPassword = (ownerPassword == null || ownerPassword.isEmpty())
						? UUID.randomUUID().toString() : ownerPassword;
				// The user password opens the file with the restricted permissions above, while
				// the owner password unlocks full rights.
				StandardProtectionPolicy policy = new StandardProtectionPolicy(effectiveOwnerPassword, userPassword, permissions);
				// With a 256-bit key length, PDFBox encrypts with AES-256.
				policy.setEncryptionKeyLength(256);
				doc.protect(policy); // May throw IOException
				//Save the encryption to the new doc
				doc.save(stream); // May throw IOException
				// The content id is read from the upload stream after the bytes are written, and
				// is then exposed as the EncryptedDocument output.
				encryptedDocumentId = stream.getContentId();
				isSuccess = true;
			}
		} catch (Exception e) {
			// IsSuccess stays false here, because it is set only after the save.
			errorMessage = e.getLocalizedMessage();
			LOG.error("Error Encrypting document: ", e);
		}
	}

	@DocumentDataType
	@Input(required = Required.ALWAYS)
	public void setDocumentToEncrypt(Long document) {
		this.documentToEncryptId = document;
	}

	@FolderDataType
	@Input(required = Required.ALWAYS)
	public void setDestination(Long id) {
		this.destinationId = id;
	}

	@Input(required = Required.ALWAYS)
	public void setEncryptedDocumentName(String filename) {
		this.encryptedDocumentName = filename;
	}

	// Optional; a null or empty value makes run generate a random owner password.
	@Input(required = Required.OPTIONAL)
	public void setOwnerPassword(String password) {
		this.ownerPassword = password;
	}

	@Input(required = Required.ALWAYS)
	public void setUserPassword(String password) {
		this.userPassword = password;
	}
	
	// Overrides the constructor default of false.
	@Input(required = Required.OPTIONAL)
	public void setReadOnly(Boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	// Overrides the constructor default of true.
	@Input(required = Required.OPTIONAL)
	public void setAllowPrinting(Boolean allowPrinting) {
		this.allowPrinting = allowPrinting;
	}
	
	@DocumentDataType
	public Long getEncryptedDocument() {
		return encryptedDocumentId;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public Boolean getIsSuccess() {
		return isSuccess;
	}
}
