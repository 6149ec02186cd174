/*
 * Copies each input document into one destination folder and reports the new ids in input order.
 * For each id, run downloads the current version, and copyDoc creates a new document record with
 * the original's metadata, then copies the stored file to the new record's internal file. The
 * setters must be called before run, and getNewDocuments is read after it. Any failure stops the
 * whole run with a SmartServiceException, and copies already made for earlier ids stay in place,
 * since nothing here deletes them.
 */
package com.torneno.plugins.rules;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.TalsatraSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This smart service copies documents into a destination folder
 */
@PaletteInfo(paletteCategory = "Custom Services", palette = "Document Management")
public class CopyDocumentService extends TalsatraSmartService {

  // Used for logging.
  private static final Logger LOG = Logger.getLogger(CopyDocumentService.class);

  /**
   * Used only to put the current username into privilege error logs and messages.
   */
  private final SmartServiceContext smartServiceCtx;
  private final ContentService contentService;

  private Long[] documents;
  private Long destinationFolder;

  /**
   * The output. It stays null when the input is null or empty, or when run fails.
   */
  private Long[] newDocuments;

  @Override
  public void run() throws SmartServiceException {
    // Reset first so that an empty or failed run never exposes ids left over from an earlier run.
    newDocuments = null;
    if (documents != null && documents.length > 0) {
      Document[] downloadedDocs = null;
      ArrayList<Long> newDocList = new ArrayList<Long>();
      Long newDocId = null;
      for (int i = 0; i < documents.length; i++) {
        try {
          downloadedDocs = contentService.download(documents[i], ContentConstants.VERSION_CURRENT, Boolean.TRUE);
          // Only a result of exactly one non-null document is copied; a null, empty or
          // multi-element result fails with the same key as InvalidContentException.
          if (downloadedDocs != null && downloadedDocs.length == 1 && downloadedDocs[0] != null) {

            Document docToCopy = downloadedDocs[0];
            newDocId = copyDoc(contentService, docToCopy, destinationFolder);
            newDocList.add(newDocId);
          } else {
            LOG.error("The document " + documents[i] + " is not valid");
            throw new SmartServiceException(CopyDocumentService.class, new Exception(), "error.invalid.content", new Object[] { documents[i] });
          }
        } catch (InvalidContentException ex) {
          LOG.error("The document " + documents[i] + " is not valid: " + ex.getMessage(), ex);
          throw new SmartServiceException(CopyDocumentService.class, ex, "error.invalid.content", new Object[] { documents[i] });
        } catch (InvalidVersionException ex) {
          LOG.error("The current version for the document " + documents[i] + " is not valid: " + ex.getMessage(), ex);
          throw new SmartServiceException(CopyDocumentService.class, ex, "error.invalid.version", new Object[] { documents[i] });
        } catch (PrivilegeException ex) {
          LOG.error("The user " + smartServiceCtx.getUsername() + " does not have privileges to download the document " + documents[i] + " : " + ex.getMessage(), ex);
          throw new SmartServiceException(CopyDocumentService.class, ex, "error.invalid.privileges", new Object[] { smartServiceCtx.getUsername(), documents[i] });
        } catch (StorageLimitException ex) {
          LOG.error(ex.getMessage(), ex);
          throw new SmartServiceException(CopyDocumentService.class, ex, ex.getMessage(), null);
        } catch (InsufficientNameUniquenessException ex) {
          LOG.error(ex.getMessage(), ex);
          throw new SmartServiceException(CopyDocumentService.class, ex, ex.getMessage(), null);
        } catch (DuplicateUuidException ex) {
          LOG.error(ex.getMessage(), ex);
          throw new SmartServiceException(CopyDocumentService.class, ex, ex.getMessage(), null);
        } catch (IOException ex) {
          LOG.error(ex.getMessage(), ex);
          throw new SmartServiceException(CopyDocumentService.class, ex, ex.getMessage(), null);
        }
      }
      // The list holds one id per input document, in input order, so inputs [5, 9] give two new
      // ids with the copy of 5 first.
      newDocuments = (Long[])newDocList.toArray(new Long[newDocList.size()]);
    }
  }

  /**
   * Builds the copy in two steps: the record first, then the file content, because the target file
   * name is only known once the record has an id.
   */
  private Long copyDoc(ContentService contentService, Document docToCopy, Long destinationFolder) throws InvalidContentException, StorageLimitException, PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException, IOException {
    Document newDoc = new Document();
    newDoc.setParent(destinationFolder);
    newDoc.setName(docToCopy.getName());
    newDoc.setDescription(docToCopy.getDescription());
    newDoc.setExtension(docToCopy.getExtension());
    newDoc.setSize(docToCopy.getSize());
    newDoc.setState(docToCopy.getState());
    // The new record takes the original's name, description, extension, size and state, with
    // destinationFolder as its parent.
    Long newDocId = contentService.create(newDoc, ContentConstants.UNIQUE_NONE);

    File existingFile = new File(docToCopy.getInternalFilename());
    // The internal file name is looked up by the id that create just returned, so this must come
    // after create.
    File newFile = new File(contentService.getInternalFilename(newDocId));
    // FileUtils.copyFile overwrites an existing target. If it throws, the new record has already
    // been created but has no copied content.
    FileUtils.copyFile(existingFile, newFile);

    return newDocId;
  }

  /**
   * Constructor
   * 
   * @param smartServiceCtx
   * @param contentService
   */
  public CopyDocumentService(final SmartServiceContext smartServiceCtx, final ContentService contentService) {
    this.smartServiceCtx = smartServiceCtx;
    this.contentService = contentService;
  }

  /**
   * Nothing is checked here; the only input rules are the Required.ALWAYS annotations on the
   * setters.
   */
  @Override
  public void onSave(MessageContainer messages) {
  }

  @Override
  public void validate(MessageContainer messages) {
  }
  
  /**
   * Set input: documents
   * 
   * @param val
   */
  @Input(required = Required.ALWAYS)
  @Name("documents")
  @DocumentDataType
  public void setDocuments(Long[] val) {
    // The caller's array is stored as it is, without a copy.
    documents = val;
  }
  
  /**
   * Set input: destinationFolder
   * 
   * @param val
   */
  @Input(required = Required.ALWAYS)
  @Name("destinationFolder")
  @FolderDataType
  public void setDestinationFolder(Long val) {
    destinationFolder = val;
  }

  /**
   * Get output: newDocuments
   * 
   * @return the ids of the copied documents
   */
  @Name("newDocuments")
  @DocumentDataType
  public Long[] getNewDocuments() {
    // Returns the internal array itself, so a caller that changes it changes this service's
    // output.
    return newDocuments;
  }
}
