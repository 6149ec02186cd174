// Stand-in for the platform: reads the bytes of a document version.
package com.torneno.suiteapi.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DocumentInputStream extends FileInputStream {
    public DocumentInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
