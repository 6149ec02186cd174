// Stand-in for the platform: a document (one version of it) in the content store.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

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
}
