/*
 * Opens a PDF with PDFBox from a content-service document, a path or a file, and marks any
 * encryption to be removed when the document is saved. The caller owns the returned document and
 * must close it.
 */
package com.torneno.ps.utils;

import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class LoadPDF {

    public static PDDocument load(ContentService cs, long document) throws InvalidContentException,
        InvalidVersionException, PrivilegeException, IOException {

        // Resolves the document's current version to its internal file before loading.
        return load(cs.getInternalFilename(cs.getVersionId(Long.valueOf(document), ContentConstants.VERSION_CURRENT)));
    }

    public static PDDocument load(String filename) throws IOException {
        return load(new File(filename));
    }

    public static PDDocument load(File file) throws IOException {

        PDDocument pdfDoc = PDDocument.load(file);

        // Remove any type of encryption
        if (pdfDoc.isEncrypted()) {
            // This only flags removal. The output is unencrypted once the document is saved.
            pdfDoc.setAllSecurityToBeRemoved(true);
        }

        return pdfDoc;
    }
}
