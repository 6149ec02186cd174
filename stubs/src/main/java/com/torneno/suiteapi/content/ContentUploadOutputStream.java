// Stand-in for the platform: the stream uploadDocument hands out, filling a new document of the
// content store.
package com.torneno.suiteapi.content;

import java.io.IOException;

public class ContentUploadOutputStream extends ContentOutputStream {

    ContentUploadOutputStream(ContentService contentService, Long contentId, String file) throws IOException {
        super(contentService, contentId, file);
    }
}
