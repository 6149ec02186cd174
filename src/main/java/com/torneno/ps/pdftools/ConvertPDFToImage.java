/*
 * Renders every page of a PDF document into image documents in a chosen folder with PDFBox's
 * renderer at a set DPI. validate records missing inputs, fills in defaults and normalises the
 * format. run then writes either all pages into one LZW-compressed multi-page TIFF document or one
 * document per page, and the getter returns the ids of the created documents. Each output document
 * is first created empty, then its internal file is written directly, and then
 * setSizeOfDocumentVersion is called for it. Failures are logged and rethrown as
 * SmartServiceException, and the loaded PDF is closed whenever it was opened.
 */
package com.torneno.ps.pdftools;

import com.torneno.ps.utils.LoadPDF;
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
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({ "Document", "SaveInFolder", "Image Format", "DPI Resolution" })
public class ConvertPDFToImage extends TalsatraSmartService {

    // Content service used to read the source PDF's name and to create, locate and size each
    // output document.
    private ContentService cs;
    private static final Logger LOG = Logger.getLogger(ConvertPDFToImage.class);
    // Id of the source PDF document.
    private Long pdfDocument;
    private Long saveInFolder;
    private Integer dpiResolution;
    private String imageFormat;
    // Output ids: a single entry for mp_tiff, otherwise one entry per page, where index i holds
    // page i + 1.
    private Long[] imagesCreated;

    public ConvertPDFToImage(ContentService cs) {
        this.cs = cs;
    }

    @Override
    public void run() throws SmartServiceException {
        String outputPrefix = null;
        // Declared outside the try so that the finally block can close it.
        PDDocument document = null;
        try {
            // The PDF is opened from its id through LoadPDF and closed in the finally block.
            document = LoadPDF.load(cs, this.pdfDocument.longValue());
            Document pdfDoc = (Document) cs.getVersion(pdfDocument, ContentConstants.VERSION_CURRENT);
            LOG.debug("Retrieved PDF document, id = " + pdfDoc.getId());
            // The current version's name becomes the prefix of every output document name.
            outputPrefix = pdfDoc.getName();
            LOG.debug("Setting image file names to = " + outputPrefix);

            PDFRenderer pdfRenderer = new PDFRenderer(document);
            PDPageTree pages = document.getPages();
            int pagesSize = pages.getCount();

            // validate has already lower-cased the format, so an input of "MP_TIFF" also takes
            // this branch.
            if (this.imageFormat.equals("mp_tiff")) {
                imagesCreated = new Long[1];
                LOG.debug("Creating a multi-page Tiff");
                Document doc = new Document();
                doc.setName(outputPrefix + " multi-page Tiff");
                doc.setExtension("tiff");
                doc.setParent(saveInFolder);
                // The document is created before writing so that it has an internal file to write
                // into.
                imagesCreated[0] = cs.create(doc, ContentConstants.UNIQUE_NONE);
                String fileName = cs.getInternalFilename(imagesCreated[0]);
                // The writer is built directly from the jai-imageio TIFF provider instead of
                // through an ImageIO lookup.
                TIFFImageWriterSpi imagewriterspi = new TIFFImageWriterSpi();
                TIFFImageWriter writer = (TIFFImageWriter) imagewriterspi.createWriterInstance();
                try (FileOutputStream fileStream = new FileOutputStream(fileName);
                        ImageOutputStream stream = ImageIO.createImageOutputStream(fileStream)) {
                    writer.setOutput(stream);
                    // The ImageWriter sequence API needs prepareWriteSequence before any
                    // writeToSequence, and endWriteSequence after the last page to finish the
                    // file.
                    writer.prepareWriteSequence(null);
                    for (int i = 0; i < pagesSize; i++) {
                        // Each page is rendered with alpha; at 300 DPI a 612 x 792 point letter
                        // page becomes 2550 x 3300 pixels (612 / 72 * 300 = 2550).
                        BufferedImage image = pdfRenderer.renderImageWithDPI(i, dpiResolution, ImageType.ARGB);
                        IIOImage iioimage = new IIOImage(image, null, null);
                        ImageWriteParam writeParam = writer.getDefaultWriteParam();
                        // Explicit mode must be set before setCompressionType can choose LZW.
                        writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        writeParam.setCompressionType("LZW");
                        writer.writeToSequence(iioimage, writeParam);
                        // Frees the rendered page's resources before the next page is drawn.
                        image.flush();
                    }
                    writer.endWriteSequence();
                } finally {
                    // The writer is disposed even when writing fails; the two streams are closed
                    // by try-with-resources.
                    writer.dispose();
                }
                // Called only after the streams have closed and the TIFF is fully written.
                cs.setSizeOfDocumentVersion(imagesCreated[0]);
            } else {
                // One id slot for each page, filled in page order.
                imagesCreated = new Long[pagesSize];
                LOG.debug("Number of Images to create =" + pagesSize);
                for (int i = 0; i < pagesSize; i++) {
                    Document doc = new Document();
                    // Names run from "<name> 1" up to "<name> N", 1-based to match the page
                    // numbers.
                    doc.setName(outputPrefix + " " + (i + 1));
                    // The extension is the normalised format string itself: jpg, tiff or png.
                    doc.setExtension(this.imageFormat);
                    doc.setParent(saveInFolder);
                    imagesCreated[i] = cs.create(doc, ContentConstants.UNIQUE_NONE);
                    LOG.debug("Created new Talsatra document, id = " + imagesCreated[i]);
                    // JPEG has no alpha channel, so jpg pages are rendered without one.
                    BufferedImage image = pdfRenderer.renderImageWithDPI(i, dpiResolution,
                            imageFormat.equals("jpg") ? ImageType.RGB : ImageType.ARGB);
                    String fileName = cs.getInternalFilename(imagesCreated[i]);
                    LOG.debug("Writing: " + fileName);
                    try (FileOutputStream filetoWrite = new FileOutputStream(fileName)) {
                        // The page is written in the chosen format, with the same DPI that was
                        // used to render it.
                        ImageIOUtil.writeImage(image, imageFormat, filetoWrite, dpiResolution);
                    }
                    // Updated after the file stream has closed, once for each page document.
                    cs.setSizeOfDocumentVersion(imagesCreated[i]);
                }
            }
        } catch (Exception exception) {
            LOG.error("Error converting PDF to image", exception);
            // Any failure, including one partway through the pages, ends the run; documents
            // created before the failure are not deleted here.
            throw new SmartServiceException.Builder(AbstractPDFDocumentGeneration.class, exception).build();
        } finally {
            if (document != null) {
                try {
                    // A failure to close is only logged, so it never replaces an exception raised
                    // in the try.
                    document.close();
                } catch (IOException closeException) {
                    LOG.error("Error closing PDF document", closeException);
                }
            }
        }
    }

    @Override
    public void validate(MessageContainer messages) {
        // Missing document and folder ids are reported as errors under their input names.
        if (this.pdfDocument == null) {
            messages.addError("Document", "document.missing");
        }
        if (this.saveInFolder == null) {
            messages.addError("SaveInFolder", "saveinfolder.missing");
        }
        // A null format defaults to jpg, and other values are lower-cased; an unknown value such
        // as "bmp" falls back to jpg instead of failing validation, while "PNG" becomes "png".
        if (this.imageFormat == null)
            this.imageFormat = "jpg";
        else {
            this.imageFormat = this.imageFormat.toLowerCase();
            if (!this.imageFormat.equals("jpg") && !this.imageFormat.equals("tiff") && !this.imageFormat.equals("mp_tiff")
                    && !this.imageFormat.equals("png")) {
                LOG.debug("Invalid image format provided, defaulting to jpg: " + this.imageFormat);
                this.imageFormat = "jpg";
            }
        }
        // Null or non-positive DPI becomes 300 before run renders with it.
        if (dpiResolution == null || dpiResolution <= 0) {
            dpiResolution = 300;
        }
    }

    @Input(required = Required.ALWAYS)
    @Name("Document")
    @DocumentDataType()
    public void setDocument(Long val) {
        this.pdfDocument = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("SaveInFolder")
    @FolderDataType
    public void setSaveInFolder(Long val) {
        this.saveInFolder = val;
    }

    @Input(required = Required.ALWAYS, enumeration = "image-format", defaultValue = "jpg")
    @Name("Image Format")
    public void setImageFormat(String val) {
        this.imageFormat = val;
    }

    // Optional; when it is left empty, validate supplies 300.
    @Input(required = Required.OPTIONAL)
    @Name("DPI Resolution")
    public void setdpiResolution(Integer val) {
        this.dpiResolution = val;
    }

    @Name("ImagesCreated")
    @DocumentDataType
    public Long[] getImagesCreated() {
        return imagesCreated;
    }
}
