/*
 * Holds the content stream, parent folder id and file name of a document before it is saved. The
 * fields are set once and only read through getters.
 */
package com.torneno.connectedsystems.contracts;

import java.io.InputStream;

public class UnsavedDocument {

	private final String filename;
	private final Long parentFolderId;
	private final InputStream content;

	/**
	 * The arguments come content first and filename last, which differs from the order of the
	 * field declarations.
	 */
	public UnsavedDocument(InputStream content, Long parentFolderId, String filename) {
		this.filename = filename;
		this.parentFolderId = parentFolderId;
		this.content = content;
	}

	public InputStream getContent() { return content; }
	public Long getParentFolderId() { return parentFolderId; }
	public String getFilename() { return filename; }

}
