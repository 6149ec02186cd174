/*
 * Copies a page range of a stored PDF into the caller's temporary file with PDFBox's Splitter, as
 * ExtractPDFPages does, but under the pause-on-error base class. validate checks the range first;
 * runSmartService then loads the document, splits it and saves the first result.
 */
package com.torneno.ps.pdftools;

import com.torneno.ps.utils.LoadPDF;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({"CreateNewDocument", "NewDocumentName", "NewDocumentDesc", "SaveInFolder", "ExistingDocument", "Document", "StartPage", "EndPage", "PauseOnError", "ErrorOccurred", "ErrorText"})
public class ExtractPDFPagesPauseOnError extends AbstractPDFDocumentGenerationPauseOnError {
    private Long document;
    private Integer startPage;
    private Integer endPage;
    
    public ExtractPDFPagesPauseOnError(ContentService cs) {
        super(cs);
    }

    @Override
    public void runSmartService(File tempPdf) throws InvalidContentException, InvalidVersionException, PrivilegeException, IOException {
		Splitter splitter = new Splitter();
		PDDocument pdfDoc = LoadPDF.load(cs, document);
		try {
		splitter.setStartPage(startPage);
		splitter.setEndPage(endPage);
		// A split size equal to the page count keeps the selected range in one piece; start 2 and
		// end 4 of a 6-page file give pages 2 to 4.
		splitter.setSplitAtPage(pdfDoc.getNumberOfPages());
		List<PDDocument> splitDocs = splitter.split(pdfDoc); 
		// The first split document is the one written; an empty list, when no page is in range,
		// makes get(0) throw.
		PDDocument splitDoc = splitDocs.get(0);
		try {
			splitDoc.save(tempPdf);
		} finally {
			splitDoc.close();
		}
		} finally {
			// The source document is closed even if splitting or saving fails.
			pdfDoc.close();
		}
    }
    
    @Override
    public void validate(MessageContainer messages) {
        super.validate(messages);
        // Start must be at least 1, and end must be present and not below the start, so start 5
        // with end 5 passes as a one-page range.
        if (startPage == null || startPage < 1) {
            messages.addError("StartPage", "startpage.invalid", new Object[]{});
        }
        if (endPage == null || (startPage != null && endPage < startPage)) {
            messages.addError("EndPage", "endpage.invalid", new Object[]{});
        }
    }
    
    @Input(required = Required.ALWAYS)
    @Name("Document")
    @DocumentDataType
    public void setDocument(Long val) {
        this.document = val;
    }
    
    @Input(required = Required.ALWAYS)
    @Name("StartPage")
    public void setStartPage(Integer val) {
        this.startPage = val;
    }
    
    @Input(required = Required.ALWAYS)
    @Name("EndPage")
    public void setEndPage(Integer val) {
        this.endPage = val;
    }
}
