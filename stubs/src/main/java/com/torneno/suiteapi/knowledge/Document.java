// Stand-in for the platform: a document (one version of it) in the content store.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraStorageException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.DocumentInputStream;

import java.io.File;
import java.io.FileNotFoundException;

public class Document extends Content {

    private String extension;
    private Integer size;
    private String internalFilename;

    public Document() {
    }

    public Document(Long parent, String name, String extension) {
        setParent(parent);
        setName(name);
        this.extension = extension;
    }

    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public Integer getSize() { return size; }
    public void setSize(Integer size) { this.size = size; }
    /** The file on local disk holding this version's bytes. */
    public String getInternalFilename() { return internalFilename; }
    public void setInternalFilename(String internalFilename) { this.internalFilename = internalFilename; }

    /** The name shown to users: the name and, when there is one, the extension. */
    public String getDisplayName() {
        return extension == null || extension.isEmpty() ? getName() : getName() + "." + extension;
    }

    /** The size in bytes. */
    public Long getBytes() {
        return size == null ? null : size.longValue();
    }

    @Override
    public Integer getType() { return com.torneno.suiteapi.content.ContentConstants.TYPE_DOCUMENT; }

    /** The file name a user gave the document: the display name. */
    public String getExternalFilename() {
        return getDisplayName();
    }

    /** The file of this version, to be read only. */
    public File accessAsReadOnlyFile() throws TalsatraStorageException {
        File file = new File(internalFilename);
        if (!file.isFile()) {
            throw new TalsatraStorageException(ErrorCode.GENERIC_ERROR, "The file of document " + getId() + " is missing");
        }
        return file;
    }

    /** The bytes of this version; a missing file is a storage error. */
    public DocumentInputStream getInputStream() throws TalsatraStorageException {
        try {
            return new DocumentInputStream(accessAsReadOnlyFile());
        } catch (FileNotFoundException e) {
            throw new TalsatraStorageException(ErrorCode.GENERIC_ERROR, "The file of document " + getId() + " is missing");
        }
    }
}
