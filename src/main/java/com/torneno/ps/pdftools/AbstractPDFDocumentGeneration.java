/*
 * Base for smart services that write a PDF to a temporary file and then store it in the content
 * repository, either as a new document in a folder or as a new version of an existing document.
 * run creates the temp file and passes it to the subclass's runSmartService to fill.
 * createDocument then registers the content entry, and writeDocument copies the bytes into that
 * entry's stored file. The input setters fill the fields that validate checks and createDocument
 * reads, and the resulting id is exposed as the NewDocumentCreated output.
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

import org.apache.pdfbox.io.IOUtils;

/**
* Parent class for PDF Modification/Generation smart service
* 
*/
@Deprecated
public abstract class AbstractPDFDocumentGeneration extends TalsatraSmartService {

       /**
        * Repository service used here to create documents, create versions and find stored files,
        * and by subclasses to load their source documents.
        */
       protected ContentService cs;

       private Boolean createNewDocument;
       private String newDocumentName;
       private String newDocumentDesc;
       private Long saveInFolder;
       private Long existingDocument;

       /**
        * Set by createDocument to the new document id, or to the first id returned for the new
        * version; writeDocument then uses it to find the file to overwrite.
        */
       private Long newDocumentCreated;

       public AbstractPDFDocumentGeneration(ContentService cs) {
              this.cs = cs;
       }

       /**
        * The order is fixed: the subclass must finish writing tempPdf before createDocument reads
        * its length and copies it. Any exception from either step is wrapped in a
        * SmartServiceException, and the temp file is deleted in the finally block whether or not
        * the steps succeed.
        */
       public void run() throws SmartServiceException {
              File tempPdf = null;
              try {
                     tempPdf = File.createTempFile("pdftools", ".pdf");
                     runSmartService(tempPdf);
                     createDocument(tempPdf);
              } catch (Exception e) {
                     throw new SmartServiceException.Builder(AbstractPDFDocumentGeneration.class, e).build();
              } finally {
                     if (tempPdf != null) {
                           tempPdf.delete();
                     }
              }
       }

       /**
        * Subclass hook that must write the complete output PDF into tempPdf, which
        * File.createTempFile has already created as an empty file.
        */
       abstract void runSmartService(File tempPdf) throws Exception;

       /**
        * Reports at most one error per call. In new-document mode a null or empty name is
        * reported, and the folder is checked only once a name is present. In version mode only
        * ExistingDocument is required, because name and description are then optional overrides.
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
        * Registers the content entry before writing any bytes, because writeDocument needs its id
        * to get the file path. For a version, a fresh Document is built from the current version's
        * parent, name and extension and given the same id, so createVersion adds to that document.
        * For example, an empty NewDocumentName and a null NewDocumentDesc keep both the old name
        * and the old description.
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
                     // The recorded size is the temp file's length at this moment, so it reflects
                     // whatever runSmartService wrote.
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
        * Copies the temp PDF byte for byte into the path the repository reports for the stored
        * document. Close errors are swallowed in finally, while errors from the copy itself still
        * propagate to run.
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
        * Chooses the mode read by validate and createDocument: true creates a document in
        * SaveInFolder, false versions ExistingDocument.
        */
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

       @Name("NewDocumentCreated")
       @DocumentDataType
       public Long getNewDocumentCreated() {
              return newDocumentCreated;
       }

}
