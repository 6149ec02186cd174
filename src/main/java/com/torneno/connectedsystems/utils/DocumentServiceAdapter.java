/*
 * Implements the connected-systems document contract on top of the suite content service. It reads
 * the current version of a document, uploads new content, and deletes, deactivates or reactivates
 * content by id. Checked content-service exceptions become the contract's
 * DocumentServiceException, the SDK's DocumentDownloadException, or plain RuntimeExceptions,
 * depending on the method and the exception. Integer ids from callers are widened to Long before
 * they reach the content service.
 */
package com.torneno.connectedsystems.utils;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;
import com.torneno.connectedsystems.contracts.DocumentService;
import com.torneno.connectedsystems.contracts.DocumentServiceException;
import com.torneno.connectedsystems.contracts.UnsavedDocument;
import com.torneno.suiteapi.common.exceptions.TalsatraStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentServiceAdapter implements DocumentService
{
    private static final Logger LOG = LoggerFactory.getLogger(DocumentServiceAdapter.class);

    private final ContentService contentService;

    public DocumentServiceAdapter(ContentService contentService)
    {
        this.contentService = contentService;
    }

    @Override
    public Document getDocument(Long id) throws DocumentServiceException
    {
        // The download and the version lookup both target the current version, and they run before
        // the type check, so any exception they raise surfaces before the type is tested.
        try
        {
            com.torneno.suiteapi.knowledge.Document[] documents = contentService.download(id, ContentConstants.VERSION_CURRENT, false);
            Integer type = contentService.getVersion(id, ContentConstants.VERSION_CURRENT).getType();
            // Only content of type 1 is accepted
            if (1 != type.intValue())
            {
                throw DocumentServiceException.badTypeException();
            }
            // A single document is expected as a result
            com.torneno.suiteapi.knowledge.Document doc = documents[0];

            InputStream inputStream = new BufferedInputStream(doc.getInputStream());
            Document document = new Document(id.intValue(), inputStream, doc.getExtension(), doc.getExternalFilename(), doc.getSize(), doc.getParent());
            return document;
        }
        catch (InvalidContentException | InvalidVersionException | PrivilegeException | TalsatraStorageException e)
        {
            LOG.debug("Error while retrieving document with id=" + id, e);
            throw DocumentServiceException.contentException(id);
        }
    }

    @Override
    public Document saveDocument(UnsavedDocument unsavedDocument)
    {
        // The filename is split by commons-io. For report.v2.pdf the base name is report.v2 and
        // the extension is pdf. A name without a dot yields an empty extension.
        String extension = FilenameUtils.getExtension(unsavedDocument.getFilename());
        String name = FilenameUtils.getBaseName(unsavedDocument.getFilename());

        com.torneno.suiteapi.knowledge.Document document =
                new com.torneno.suiteapi.knowledge.Document(unsavedDocument.getParentFolderId(), name, extension);
        Long contentId;
        int size;
        // UNIQUE_NONE is passed as the uniqueness mode. The content id is read from the stream
        // before any bytes are written, and try-with-resources closes the stream after the copy.
        try (ContentUploadOutputStream outputStream = contentService.uploadDocument(document, ContentConstants.UNIQUE_NONE))
        {
            contentId = outputStream.getContentId();
            // IOUtils.copy returns -1 instead of the count when more than Integer.MAX_VALUE bytes
            // are copied, and that value would then become the size.
            size = IOUtils.copy(unsavedDocument.getContent(), outputStream);
        }
        catch (PrivilegeException | StorageLimitException | IOException | TalsatraStorageException e)
        {
            throw new DocumentDownloadException(e, unsavedDocument.getFilename(), unsavedDocument.getParentFolderId());
        }
        catch (InsufficientNameUniquenessException | InvalidContentException | DuplicateUuidException e)
        {
            throw new RuntimeException(e);
        }
        // Math.toIntExact throws ArithmeticException if the content id exceeds the int range. The
        // returned document reuses the caller's content stream and full filename.
        return new Document(Math.toIntExact(contentId), unsavedDocument.getContent(), extension, unsavedDocument.getFilename(), size, unsavedDocument.getParentFolderId());
    }

    @Override
    public void deleteDocuments(Collection<Integer> ids)
    {
        // An empty collection returns before the content service is called; deactivate and
        // reactivate below follow the same rule.
        if (ids.isEmpty())
        {
            return;
        }
        try
        {
            contentService.delete(toLongArray(ids), true);
        }
        catch (InvalidContentException | HasChildrenException | PrivilegeException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deactivateDocuments(Collection<Integer> ids)
    {
        if (ids.isEmpty())
        {
            return;
        }
        try
        {
            contentService.deactivate(toLongArray(ids), false);
        }
        catch (InvalidContentException | HasChildrenException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void reactivateDocuments(Collection<Integer> ids)
    {
        if (ids.isEmpty())
        {
            return;
        }
        try
        {
            contentService.reactivate(toLongArray(ids));
        }
        catch (InvalidContentException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each Integer is unboxed and widened to long, so a null element throws NullPointerException;
     * the array keeps the collection's iteration order.
     */
    private Long[] toLongArray(Collection<Integer> ints)
    {
        return ints.stream()
                .map(Long::new)
                .toArray(Long[]::new);
    }
}
