// Stand-in for the platform: a stream that fills a new document of the content store.
package com.torneno.suiteapi.content;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public class ContentOutputStream extends FilterOutputStream {

    private final ContentService contentService;
    private final Long contentId;

    ContentOutputStream(ContentService contentService, Long contentId, String file) throws IOException {
        super(new FileOutputStream(file));
        this.contentService = contentService;
        this.contentId = contentId;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** The id of the document being written; it exists from the moment the upload starts. */
    public Long getContentId() {
        return contentId;
    }

    @Override
    public void close() throws IOException {
        super.close();
        contentService.recordSize(contentId);
    }
}
