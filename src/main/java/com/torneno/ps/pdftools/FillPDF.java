/*
 * Fills the AcroForm fields of a stored PDF from name and value pairs, optionally flattens the
 * form, and saves the result into the temporary file given by the caller. A PDF without an
 * AcroForm is saved unchanged.
 */
package com.torneno.ps.pdftools;

import com.torneno.ps.pdftools.types.PdfField;
import com.torneno.ps.utils.LoadPDF;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({"CreateNewDocument", "NewDocumentName", "NewDocumentDesc", "SaveInFolder", "ExistingDocument", "Document", "PdfFields", "Flatten"})
public class FillPDF extends AbstractPDFDocumentGeneration {
    private Long document;
    private PdfField[] pdfFields;
    private Boolean flatten;
    
    public FillPDF(ContentService cs) {
        super(cs);
    }
    
    @Override
    public void runSmartService(File tempPdf) throws InvalidContentException, IOException, InvalidVersionException, PrivilegeException { 
        PDDocument pdfDoc = LoadPDF.load(cs, document);
        try {
        PDDocumentCatalog docCatalog = pdfDoc.getDocumentCatalog();
        PDAcroForm acroForm = docCatalog.getAcroForm();
        if (acroForm != null) {
            //find fields and set their values
            for (PDField field: acroForm.getFieldTree()) {
                for (PdfField pdfField : pdfFields) {
                    // Matching is case-insensitive and uses only the field's partial name; fields
                    // with no partial name are never filled.
                    if (field.getPartialName() != null && field.getPartialName().equalsIgnoreCase(pdfField.getName())) {
                        field.setValue(pdfField.getValue());
                    }
                }
            }
            
            //flatten form if set
            if (flatten) {
                // Flattening runs after the values are set, so the filled values become fixed page
                // content.
                acroForm.flatten();
            }
        }
        // Saved inside the try block, so the source is closed in finally whether or not saving
        // succeeds.
        pdfDoc.save(tempPdf);
        } finally {
            pdfDoc.close();
        }
    }
    
    @Input(required = Required.ALWAYS)
    @Name("Document")
    @DocumentDataType
    public void setDocument(Long val) {
        this.document = val;
    }
    
    @Input(required = Required.ALWAYS)
    @Name("PdfFields")
    public void setPdfFields(PdfField[] val) {
        this.pdfFields = val;
    }
    
    @Input(required = Required.ALWAYS)
    @Name("Flatten")
    public void setFlatten(Boolean val) {
        this.flatten = val;
    }
}
