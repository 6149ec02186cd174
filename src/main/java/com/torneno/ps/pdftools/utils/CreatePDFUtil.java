/*
 * Stamps text and images onto a PDF (an existing file or a new document) and saves the result to
 * another file. create orders the content items, picks or appends the target pages, and calls
 * addContent for each. addContent first asks getSectionHeight for every section's height, then
 * writes each section at a point given as a percentage of the page, stacking sections downward.
 * The font, size and color live in instance fields that updateStyles changes and that persist
 * across sections, items and calls on the same instance, so later content inherits earlier styles
 * unless it sets its own.
 */
package com.torneno.ps.pdftools.utils;

import com.torneno.ps.pdftools.types.createpdf.PdfColor;
import com.torneno.ps.pdftools.types.createpdf.PdfContent;
import com.torneno.ps.pdftools.types.createpdf.PdfImage;
import com.torneno.ps.pdftools.types.createpdf.PdfSection;
import com.torneno.ps.pdftools.types.createpdf.PdfStyle;
import com.torneno.ps.pdftools.types.createpdf.PdfText;
import com.torneno.ps.utils.FontUtil;
import com.torneno.ps.utils.LoadPDF;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class CreatePDFUtil {

    private static final Logger LOG = Logger.getLogger(CreatePDFUtil.class);

    /**
     * Current drawing style, starting at 12 pt black Helvetica and changed only by updateStyles.
     * getSectionHeight starts its own copy from these values.
     */
    private PDFont font = PDType1Font.HELVETICA;
    private Color fontColor = Color.BLACK;
    private float fontSize = 12;

    /**
     * Sorts the caller's list in place using PdfContent's own ordering, then places each item. A
     * page value of -1 means every existing page. A value of 0, or one past the page count,
     * appends a new A4 page. Any other value is a 1-based page index. For example, with a 3-page
     * input, page 2 uses the second page and page 5 appends page 4.
     */
    public void create(ContentService cs, List<PdfContent> contentList, File inputFile, File outputFile) throws IOException,
        InvalidContentException {

        // order the list of contents
        Collections.sort(contentList);

        PDDocument pdfDoc;

        // existing doc or a new one?
        if (inputFile == null) {
            pdfDoc = new PDDocument();
        } else {
            pdfDoc = LoadPDF.load(inputFile);
        }

        // The document is closed even if drawing or saving throws.
        try {
        for (PdfContent content : contentList) {

            // Re-read for each item so that pages appended for earlier items count for later ones.
            PDPageTree pages = pdfDoc.getPages();

            PDPage page;
            int pageNum;
            if (content.getPage() == -1) {
                for (int i = 0; i < pages.getCount(); i++) {
                    addContent(cs, pdfDoc, pages.get(i), content, i + 1);
                }
            } else {
                if (content.getPage() == 0 || content.getPage() > pages.getCount()) {
                    page = new PDPage(PDRectangle.A4);
                    pdfDoc.addPage(page);
                    pageNum = pdfDoc.getNumberOfPages();
                } else {
                    page = pages.get(content.getPage() - 1);
                    pageNum = content.getPage();
                }

                addContent(cs, pdfDoc, page, content, pageNum);
            }
        }

        // Saving comes before closing. If the loaded input was encrypted, LoadPDF has already
        // marked its security for removal on save.
        pdfDoc.save(outputFile);
        } finally {
            pdfDoc.close();
        }
    }

    /**
     * Writes every section of one content item onto one page. pageNum is the 1-based number
     * substituted for $pageNum.
     */
    private void addContent(ContentService cs, PDDocument pdfDoc, PDPage page, PdfContent content, int pageNum)
        throws IOException, InvalidContentException {

        PDRectangle pageSize = page.getMediaBox();

        List<Float> sectionHeightList = getSectionHeight(cs, page, content);

        // The position is a percentage of the media box. On A4 (595 wide), an xPercent of 10 gives
        // x = 59.5.
        float x = (float) (pageSize.getWidth() / 100.0 * content.getXPercent());
        float y = (float) (pageSize.getHeight() / 100.0 * content.getYPercent());

        List<PdfSection> sections = content.getSections();

        // Starts as a translation to (x, y), then rotates by the item's angle in degrees. The same
        // matrix is reused and moved down for each section, so the offsets accumulate.
        Matrix matrix = new Matrix(1f, 0f, 0f, 1f, x, y);
        double radians = content.getAngle() * (Math.PI / 180);
        matrix.rotate(radians);

        for (int i = 0; i < sections.size(); i++) {

            PdfSection section = sections.get(i);

            // Each section gets its own appended, compressed stream with a reset graphics state.
            // The font and color must therefore be set again by updateStyles.
            PDPageContentStream contentStream =
                new PDPageContentStream(pdfDoc, page, PDPageContentStream.AppendMode.APPEND, true, true);

            try {
            updateStyles(section.getStyle(), contentStream);

            // Move down by this section's height
            matrix.translate(0f, -sectionHeightList.get(i));

            contentStream.beginText();

            contentStream.setTextMatrix(matrix);

            for (Object objComponent : section.getComponents()) {

                if (objComponent instanceof PdfText) {
                    PdfText pdfText = (PdfText) objComponent;
                    updateStyles(pdfText.getStyle(), contentStream);

                    // $numPages is the page count at the moment of drawing, so pages appended by
                    // later items are not included.
                    contentStream.showText(pdfText.getValue().replace("$pageNum", String.valueOf(pageNum))
                        .replace("$numPages", String.valueOf(pdfDoc.getNumberOfPages())));

                } else if (objComponent instanceof PdfImage) {
                    PdfImage pdfImage = (PdfImage) objComponent;

                    // The image bytes come from the content service's internal file for the
                    // referenced document and are re-encoded as JPEG at quality 0.9.
                    final BufferedImage bi;
                    try (FileInputStream imageStream =
                        new FileInputStream(cs.getInternalFilename(pdfImage.getDocument()))) {
                        bi = ImageIO.read(imageStream);
                    }
                    PDImageXObject imgObj = JPEGFactory.createFromImage(pdfDoc, bi, 0.9f);

                    // A separate stream is used because PDFBox does not allow drawImage inside the
                    // open text block of contentStream.
                    PDPageContentStream imageContentStream =
                        new PDPageContentStream(pdfDoc, page, PDPageContentStream.AppendMode.APPEND, true, true);

                    try {
                    // Place the image at the current text position
                    Matrix imageTransform =
                        new Matrix(imgObj.getWidth(), 0f, 0f, imgObj.getHeight(), matrix.getTranslateX(),
                            matrix.getTranslateY());

                    // The available width is the page width minus x. For 595 wide, x = 59.5 and a
                    // 1071-pixel image, the fitted scale is 0.5.
                    float scale = getImageScale(pdfImage, imgObj.getWidth(), page.getMediaBox().getWidth() - x);

                    LOG.debug("Image " + pdfImage.getDocument() + " scale set to " + scale + " from "
                        + pdfImage.getScale());

                    imageTransform.scale(scale, scale);
                    imageTransform.rotate(radians);

                    imageContentStream.drawImage(imgObj, imageTransform);
                    } finally {
                        imageContentStream.close();
                    }
                }
            }

            contentStream.endText();
            } finally {
                contentStream.close();
            }
        }
    }

    /**
     * Predicts each section's height in the same order addContent draws them, tracking font and
     * size the way updateStyles would but without touching the fields. A section's height comes
     * from its last recognised component, truncated to a whole number, and is 0 if it has none.
     */
    private List<Float> getSectionHeight(ContentService cs, PDPage page, PdfContent content) throws IOException,
        InvalidContentException {

        List<Float> sectionHeightList = new ArrayList<Float>();

        List<PdfSection> sections = content.getSections();

        PDFont thisFont = font;
        float thisFontSize = fontSize;

        for (int i = 0; i < sections.size(); i++) {
            PdfSection section = sections.get(i);

            PdfStyle sectionStyle = section.getStyle();

            float sectionHeight = 0f;

            if (sectionStyle != null) {
                PDFont newFont = FontUtil.getStandardFont(sectionStyle.getFont());
                if (newFont != null) {
                    thisFont = newFont;
                }

                if (sectionStyle.getFontSize() != null) {
                    thisFontSize = sectionStyle.getFontSize();
                }
            }

            for (Object objComponent : section.getComponents()) {

                if (objComponent instanceof PdfText) {
                    PdfText pdfText = (PdfText) objComponent;
                    PdfStyle pdfStyle = pdfText.getStyle();

                    if (pdfStyle != null) {
                        PDFont newFont = FontUtil.getStandardFont(pdfStyle.getFont());
                        if (newFont != null) {
                            thisFont = newFont;
                        }

                        if (pdfStyle.getFontSize() != null) {
                            thisFontSize = pdfStyle.getFontSize();
                        }
                    }

                    // Get the height of the specific text component
                    sectionHeight = (int) (thisFont.getFontDescriptor().getFontBoundingBox().getHeight() * thisFontSize / 922.0);

                } else if (objComponent instanceof PdfImage) {
                    PdfImage pdfImage = (PdfImage) objComponent;
                    final BufferedImage bi;
                    try (FileInputStream imageStream =
                        new FileInputStream(cs.getInternalFilename(pdfImage.getDocument()))) {
                        bi = ImageIO.read(imageStream);
                    }
                    int bint = bi.getWidth();
                    float pageMediaBoxWidth = page.getMediaBox().getWidth();
                    Double contentXPercent = content.getXPercent();
                    // The container width is the same as addContent's page width minus x, so both
                    // methods compute the same fitted scale.
                    float scale =
                        getImageScale(pdfImage, bint, (float) (pageMediaBoxWidth * ((100.0 - contentXPercent) / 100.0)));

                    // Scaled image height plus padding
                    sectionHeight = (int) (bi.getHeight() * scale + 6.0);
                } else {
                    LOG.debug("Ignoring unknown component " + objComponent.getClass());
                }
            }

            sectionHeightList.add(sectionHeight);
        }

        LOG.debug("Caclulated section heights: " + sectionHeightList);

        return sectionHeightList;
    }

    /**
     * An explicit scale on the image wins. Otherwise the image is fitted to the container width,
     * for example 535.5 / 1071 = 0.5.
     */
    private float getImageScale(PdfImage pdfImage, int imageWidth, float containerWidth) {
        if (pdfImage.getScale() != null) {
            return pdfImage.getScale();
        } else {
            float imageScale = containerWidth / imageWidth;
            return imageScale;
        }
    }

    /**
     * Changes the shared font, size and color only for the attributes the style sets. An empty or
     * unknown font name keeps the previous font. It always applies the current values to the
     * stream, even for a null style, which each fresh stream needs.
     */
    private void updateStyles(PdfStyle pdfStyle, PDPageContentStream contentStream) throws IOException {

        if (pdfStyle != null) {
            if (pdfStyle.getFont() != null && !pdfStyle.getFont().isEmpty()) {
                PDFont newFont = FontUtil.getStandardFont(pdfStyle.getFont());
                if (newFont == null) {
                    LOG.debug("No font found for " + pdfStyle.getFont());
                } else {
                    this.font = newFont;
                }
            }

            if (pdfStyle.getFontSize() != null) {
                this.fontSize = pdfStyle.getFontSize();
            }

            if (pdfStyle.getColor() != null) {
                PdfColor pdfColor = pdfStyle.getColor();
                this.fontColor = new Color(pdfColor.getR(), pdfColor.getG(), pdfColor.getB());
            }
        }

        contentStream.setFont(this.font, this.fontSize);
        contentStream.setNonStrokingColor(this.fontColor);
    }
}
