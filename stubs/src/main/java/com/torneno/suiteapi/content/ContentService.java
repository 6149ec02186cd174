// Stand-in for the platform: the content store. Documents and their versions are kept in memory,
// their bytes in files under a folder on local disk (the settings' content folder).
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.common.exceptions.TalsatraStorageException;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class ContentService {

    private final File folder;
    private final AtomicLong nextId = new AtomicLong(1);
    /** Document id to its versions, oldest first. Each version has an id of its own. */
    private final Map<Long, List<Document>> documents = new HashMap<>();
    private final Map<Long, Document> versions = new HashMap<>();
    private final Map<Document, Long> versionIds = new HashMap<>();
    private final Set<Long> deactivated = new HashSet<>();

    public ContentService(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    public synchronized Long create(Content content, Integer uniqueness) throws InvalidContentException,
        StorageLimitException, PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException {
        Document doc = asDocument(content);
        Long id = nextId.getAndIncrement();
        documents.put(id, new ArrayList<>());
        addVersion(id, doc);
        return id;
    }

    public synchronized ContentOutcome createVersion(Content content, Integer uniqueness)
        throws InvalidContentException, StorageLimitException, PrivilegeException,
        InsufficientNameUniquenessException, DuplicateUuidException, InvalidVersionException, NotLockOwnerException,
        PendingApprovalException, ContentExpiredException {
        Document doc = asDocument(content);
        versionsOf(doc.getId());
        addVersion(doc.getId(), doc);
        return new ContentOutcome(doc.getId());
    }

    public synchronized ContentOutputStream upload(Document document, Integer uniqueness)
        throws InvalidContentException, StorageLimitException, PrivilegeException,
        InsufficientNameUniquenessException, DuplicateUuidException, IOException {
        Long id = create(document, uniqueness);
        return new ContentOutputStream(this, id, getInternalFilename(id));
    }

    /** Like upload, for a caller that writes the new document's bytes itself. */
    public synchronized ContentUploadOutputStream uploadDocument(Document document, Integer uniqueness)
        throws InvalidContentException, StorageLimitException, PrivilegeException,
        InsufficientNameUniquenessException, DuplicateUuidException, IOException, TalsatraStorageException {
        Long id = create(document, uniqueness);
        return new ContentUploadOutputStream(this, id, getInternalFilename(id));
    }

    /** A copy of the given version (VERSION_CURRENT for the latest, else 0 for the first). */
    public synchronized Content getVersion(Long id, Integer version)
        throws InvalidContentException, InvalidVersionException, PrivilegeException {
        return copy(version(id, version));
    }

    public synchronized Long getVersionId(Long id, Integer version)
        throws InvalidContentException, InvalidVersionException, PrivilegeException {
        return versionIds.get(version(id, version));
    }

    public synchronized Document[] download(Long id, Integer version, Boolean updateLastAccess)
        throws InvalidContentException, InvalidVersionException, PrivilegeException {
        return new Document[] { copy(version(id, version)) };
    }

    /** The id of the content with that uuid, or null when the store holds none. */
    public synchronized Long getIdByUuid(String uuid) {
        return documents.entrySet().stream()
            .filter(e -> uuid != null && uuid.equals(e.getValue().get(e.getValue().size() - 1).getUuid()))
            .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The file of a version id, or of the current version for a document id. */
    public synchronized String getInternalFilename(Long id) throws InvalidContentException {
        return find(id).getInternalFilename();
    }

    public synchronized void setSizeOfDocumentVersion(Long id) throws InvalidContentException {
        Document doc = find(id);
        doc.setSize((int) new File(doc.getInternalFilename()).length());
    }

    /** The stand-in keeps no access rights: an existing document can be administrated by its caller. */
    public synchronized boolean canAdministrate(Long id) {
        return id != null && documents.containsKey(id);
    }

    /** Reactivating takes documents off the deactivated list (the first unknown id stops it). */
    public synchronized void reactivate(Long... ids) throws InvalidContentException {
        for (Long id : ids) {
            versionsOf(id);
            deactivated.remove(id);
        }
    }

    /** Documents have no children in the stand-in; a deactivated document keeps its versions. */
    public synchronized void deactivate(Long[] ids, boolean includeChildren) throws InvalidContentException, HasChildrenException {
        for (Long id : ids) {
            versionsOf(id);
            deactivated.add(id);
        }
    }

    public synchronized void delete(Long[] ids, Boolean permanently) throws InvalidContentException, HasChildrenException,
        PrivilegeException {
        for (Long id : ids) {
            delete(id, permanently);
        }
    }

    public synchronized void delete(Long id, Boolean permanently) throws InvalidContentException, PrivilegeException {
        for (Document version : versionsOf(id)) {
            versions.remove(versionIds.remove(version));
            new File(version.getInternalFilename()).delete();
        }
        documents.remove(id);
    }

    synchronized void recordSize(Long id) throws IOException {
        try {
            setSizeOfDocumentVersion(id);
        } catch (InvalidContentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void addVersion(Long id, Document given) {
        Long versionId = nextId.getAndIncrement();
        Document doc = copy(given);
        doc.setId(id);
        String extension = doc.getExtension() == null || doc.getExtension().isEmpty() ? "bin" : doc.getExtension();
        doc.setInternalFilename(new File(folder, versionId + "." + extension).getAbsolutePath());
        documents.get(id).add(doc);
        versions.put(versionId, doc);
        versionIds.put(doc, versionId);
    }

    private Document find(Long id) throws InvalidContentException {
        List<Document> docVersions = id == null ? null : documents.get(id);
        if (docVersions != null) {
            return docVersions.get(docVersions.size() - 1);
        }
        Document version = id == null ? null : versions.get(id);
        if (version == null) {
            throw new InvalidContentException("No document with id " + id);
        }
        return version;
    }

    private List<Document> versionsOf(Long id) throws InvalidContentException {
        List<Document> docVersions = id == null ? null : documents.get(id);
        if (docVersions == null) {
            throw new InvalidContentException("No document with id " + id);
        }
        return docVersions;
    }

    private Document version(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
        List<Document> docVersions = versionsOf(id);
        if (version == null || version == ContentConstants.VERSION_CURRENT) {
            return docVersions.get(docVersions.size() - 1);
        }
        if (version < 0 || version >= docVersions.size()) {
            throw new InvalidVersionException(ErrorCode.GENERIC_ERROR, "Document " + id + " has no version " + version);
        }
        return docVersions.get(version);
    }

    private static Document asDocument(Content content) throws InvalidContentException {
        if (!(content instanceof Document)) {
            throw new InvalidContentException("Only documents can be stored");
        }
        return (Document) content;
    }

    private static Document copy(Document from) {
        Document to = new Document(from.getParent(), from.getName(), from.getExtension());
        to.setId(from.getId());
        to.setDescription(from.getDescription());
        to.setState(from.getState());
        to.setSize(from.getSize());
        to.setInternalFilename(from.getInternalFilename());
        return to;
    }
}
