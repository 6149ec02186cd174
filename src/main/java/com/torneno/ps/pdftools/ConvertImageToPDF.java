/*
 * Combines the current versions of one or more image documents into a single new PDF document in a
 * chosen folder. run reads each input with ImageIO and turns every readable frame into its own
 * page, sized from the frame's pixel count and the DPI setting. It then saves the PDF to a temp
 * file, creates the target document and copies the bytes onto that document's internal file. The
 * setters supply the inputs, and the getters return the created id, the success flag and the
 * accumulated error text. run divides by dpiResolution, which validate replaces with 300 when it
 * is null or not positive, and failures caught in run are reported through the outputs rather than
 * rethrown.
 */
package com.torneno.ps.pdftools;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.TalsatraSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({ "ImagesDocument", "newPDFName", "SaveInFolder", "newPDFDescription", "DPI Resolution", "Success", "ErrorMessage", "PDFCreated" })
public class ConvertImageToPDF extends TalsatraSmartService {

    // Content service used to resolve each image id to its stored file, to create the output
    // document and to delete that document if the copy into it fails.
    private ContentService cs;
    private static final Logger LOG = Logger.getLogger(ConvertImageToPDF.class);
    private static final String DOCUMENT_PDF_EXTENSION = "pdf";
    // PDF user space has 72 units per inch, so this converts a size in inches into page points.
    private static final int POINTS_PER_INCH = 72;

    private Long[] imagesDocument;
    private Long saveInFolder;
    private String newPDFName;
    private String newDocumentDesc;
    private Integer dpiResolution;
    private String errorMessage;
    // Starts false and is set true only after the generated PDF has been copied into the new
    // document.
    private Boolean success = false;
    // Id of the new PDF document; it is set back to null when the copy fails and the document is
    // deleted, so the output never points at a removed document.
    private Long pdfCreated;
    // Kept as fields so that the finally block in run can still reach the files after an
    // exception.
    private File tempPdf;
    private File image;

    public ConvertImageToPDF(ContentService cs) {
        this.cs = cs;
    }

    @Override
    public void run() throws SmartServiceException {
        // Reset at the start so the finally block only acts on files from this call.
        tempPdf = null;
        image = null;

        try (PDDocument pdfDocument = new PDDocument()) {
            PDImageXObject pdImage = null;
            // Created before any image is read, so the finally block removes it even when a later
            // step fails.
            tempPdf = File.createTempFile("generatedPdf", DOCUMENT_PDF_EXTENSION);

            for (Long currentImage : imagesDocument) {
                // Each id is resolved to the file behind its current version, and that file is
                // read in place.
                String imagePath = cs.getInternalFilename(cs.getVersionId(currentImage, ContentConstants.VERSION_CURRENT));
                image = new File(imagePath);

                // Lists every format name ImageIO can read, logged at info level once for each
                // input image.
                LOG.info(Arrays.toString(ImageIO.getReaderFormatNames()));

                try (ImageInputStream is = ImageIO.createImageInputStream(image)) {
                    @SuppressWarnings("rawtypes")
                    Iterator iterator = ImageIO.getImageReaders(is);

                    // With no reader, the IOException reaches the outer catch, so the whole run
                    // ends with no PDF document, even when earlier images converted.
                    if (iterator == null || !iterator.hasNext()) {
                        throw new IOException("Image file format not supported by ImageIO");
                    }
                    // Only the first reader that matches the stream is used.
                    ImageReader reader = (ImageReader) iterator.next();
                    iterator = null;

                    reader.setInput(is);

                    // Passing true lets the reader scan the whole stream, so a multi-frame file
                    // such as a multi-page TIFF yields one page per frame.
                    int nbPages = reader.getNumImages(true);

                    for (int i = 0; i < nbPages; i++) {

                        BufferedImage bimg = null;
                        // A frame that fails to decode is skipped and its message is appended to
                        // errorMessage; the run goes on, so success can end true while
                        // errorMessage is non-null.
                        try {
                            bimg = reader.read(i);
                        } catch (Exception ex) {
                            String message = "The image at page " + (i + 1)
                                    + " has a compression/format not supported! It will be skipped. ";
                            LOG.error(message, ex);
                            if (errorMessage == null) {
                                errorMessage = message;
                            } else {
                                errorMessage += message;
                            }
                            continue;
                        }

                        float width = bimg.getWidth();
                        float height = bimg.getHeight();
                        // Pixels divided by DPI gives inches, and inches times 72 gives points: a
                        // 2480 x 3508 frame at 300 DPI becomes 595.2 x 841.92 points, the A4 size.
                        float pdf_width = (width / dpiResolution) * POINTS_PER_INCH;
                        float pdf_height = (height / dpiResolution) * POINTS_PER_INCH;

                        PDPage page = new PDPage(new PDRectangle(pdf_width, pdf_height));
                        pdfDocument.addPage(page);

                        // The lossless factory keeps every pixel value of the frame unchanged in
                        // the PDF.
                        pdImage = LosslessFactory.createFromImage(pdfDocument, bimg);

                        try (PDPageContentStream contentStream = new PDPageContentStream(pdfDocument, page)) {
                            // Drawing from the origin at the page's own size makes the image fill
                            // the page exactly.
                            contentStream.drawImage(pdImage, 0, 0, pdf_width, pdf_height);
                        }
                    }
                }
            }
            // The PDF is saved to a temp file first so its length is known before the Talsatra
            // document is created.
            pdfDocument.save(tempPdf);

            Document doc = new Document();
            doc.setName(newPDFName);
            doc.setDescription(newDocumentDesc);
            doc.setExtension(DOCUMENT_PDF_EXTENSION);
            doc.setParent(saveInFolder);
            doc.setSize((int) tempPdf.length());
            // The id returned here becomes the PDFCreated output once the copy succeeds.
            pdfCreated = cs.create(doc, ContentConstants.UNIQUE_NONE);

            LOG.debug("Created new Talsatra document, id = " + pdfCreated);

            // save the file to the document
            try {
                // The temp PDF bytes are copied onto the file path that the content service
                // reports for the new document.
                File outputFile = new File(cs.getInternalFilename(pdfCreated));
                FileUtils.copyFile(tempPdf, outputFile);
                success = true;
            } catch (Exception copyError) {
                // clean up if we created an Talsatra document but could not copy into it
                cs.delete(pdfCreated, false);
                // Cleared after the delete so that the PDFCreated output does not name the removed
                // document.
                pdfCreated = null;
                LOG.error("Error while copying generated file to Talsatra document", copyError);
                // This replaces, rather than appends to, any messages about skipped frames.
                errorMessage = "Error while copying generated file to Talsatra document";
            }
        } catch (Exception exception) {
            LOG.error("Error converting image to PDF", exception);
            // Reached by an unsupported format, a save failure or a create failure; the text
            // overwrites any earlier frame messages, and success is not set.
            errorMessage = "Error converting image to PDF";
        } finally {
            // clean up the temp file
            if (tempPdf != null) {
                // The temp PDF is removed whether or not the run succeeded.
                FileUtils.deleteQuietly(tempPdf);
            }
            if (image != null) {
                FileUtils.deleteQuietly(tempPdf);
            }
        }
    }

    @Override
    public void validate(MessageContainer messages) {
        // Null or non-positive DPI becomes 300, the same value as the input's default, so the
        // page-size division in run never divides by zero.
        if (dpiResolution == null || dpiResolution <= 0) {
            dpiResolution = 300;
        }
    }

    @Input(required = Required.ALWAYS)
    @Name("ImagesDocument")
    @DocumentDataType()
    public void setDocument(Long[] val) {
        this.imagesDocument = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("newPDFName")
    public void setNewPDFName(String val) {
        this.newPDFName = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("newPDFDescription")
    public void setPDFDescription(String val) {
        this.newDocumentDesc = val;
    }

    @Input(required = Required.OPTIONAL, enumeration = "dpi", defaultValue = "300")
    @Name("DPI Resolution")
    public void setDpiResolution(Integer val) {
        this.dpiResolution = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("SaveInFolder")
    @FolderDataType
    public void setSaveInFolder(Long val) {
        this.saveInFolder = val;
    }

    @Name("PDFCreated")
    @DocumentDataType
    public Long getImagesCreated() {
        return pdfCreated;
    }

    @Name("ErrorMessage")
    public String getErrorMessage() {
        return errorMessage;
    }

    @Name("Success")
    public Boolean getSuccess() {
        return success;
    }
}
