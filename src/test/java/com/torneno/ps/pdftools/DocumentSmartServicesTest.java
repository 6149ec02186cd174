/*
 * Runs the PDF tools and copy-documents smart services over HTTP against a started host. Each test
 * builds its input documents in memory with PDFBox, ImageIO or the TIFF plug-in, uploads them to
 * folder 1 through /documents, and runs a service by key with JSON inputs. It then downloads the
 * resulting document ids and inspects the bytes. Inputs are written with single quotes, which post
 * turns into double quotes, and %d or %s placeholders are filled with ids or flags by
 * String.format. run demands a 200 answer; tests that expect a 500 call post directly.
 */
package com.torneno.ps.pdftools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi;
import com.torneno.suite.host.StartedHostTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;

/** The PDF tools and copy-documents smart services, run through the start's routes. */
class DocumentSmartServicesTest extends StartedHostTest {
  /**
   * One client is shared by upload and download.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  @Test
  void compressesImagesOfAPdf() throws Exception {
    // The page image is stored losslessly from a noisy 800x600 picture, so re-encoding it at
    // quality 10 should shrink the file below half its size.
    byte[] original = pdfWithImage();
    long id = upload("photos.pdf", original);
    JsonNode out = run("CompressPDFPauseOnError", "{'CreateNewDocument':true,'NewDocumentName':'small','SaveInFolder':1,'Document':%d,'Quality':10}", id);
    byte[] small = download(out.get("NewDocumentCreated").asLong());
    assertTrue(small.length < original.length / 2);
    try (PDDocument pdf = PDDocument.load(small)) {
      PDResources resources = pdf.getPage(0).getResources();
      // The first XObject of the first page is the image; a "jpg" suffix shows it was re-encoded
      // as JPEG.
      assertEquals("jpg", ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next())).getSuffix());
    }
  }

  @Test
  void createsAPdfFromContentsWithAndWithoutATemplate() throws Exception {
    // The template has two pages with their own "Page n" text, and the contents use page -1; the
    // expected text shows the section drawn on both pages.
    long image = upload("logo.png", image("png"));
    long template = upload("letterhead.pdf", pdf(2));
    String contents = "[{'@type':'PdfContent','page':-1,'sections':[{'style':{'font':'Courier-Bold','fontSize':14},"
        + "'components':[{'@type':'PdfText','value':'Page $pageNum of $numPages'}]},"
        + "{'components':[{'@type':'PdfImage','document':" + image + ",'scale':0.5}]}]}]";
    // The %d is filled with the template's id, which becomes the Document input.
    String made = text(run("CreatePDFPauseOnError", "{'CreateNewDocument':true,'NewDocumentName':'made','SaveInFolder':1,'Document':%d,'Contents':" + contents + "}", template));
    // Each page gives its own line first, then the drawn line with $pageNum and $numPages
    // replaced: on page 2 of 2 that is "Page 2 of 2". text() joins the lines with " | ".
    assertEquals("Page 1 | Page 1 of 2 | Page 2 | Page 2 of 2 | ", made);
    // With no Document input, CreatePDF builds a new document; page 0 here yields a single page
    // holding the text and the image.
    String blank = "[{'@type':'PdfContent','page':0,'sections':[{'components':[{'@type':'PdfText','value':'Hello'},{'@type':'PdfImage','document':" + image + "}]}]}]";
    JsonNode out = run("CreatePDF", "{'CreateNewDocument':true,'NewDocumentName':'new','SaveInFolder':1,'Contents':" + blank + "}");
    try (PDDocument pdf = PDDocument.load(download(out.get("NewDocumentCreated").asLong()))) {
      assertEquals(1, pdf.getNumberOfPages());
      assertEquals("Hello\n", new PDFTextStripper().getText(pdf));
      // A non-empty XObject name set shows that the image was placed.
      assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
    }
  }

  @Test
  void drawsContentsOverATemplateWhoseContentLeavesATransform() throws Exception {
    byte[] template;
    try (PDDocument pdf = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.A4);
      pdf.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
        // The content stream leaves a 0.5 scale in force and never restores it. Text drawn after
        // it would be halved unless the service isolates its own drawing.
        content.transform(Matrix.getScaleInstance(0.5f, 0.5f));
      }
      template = save(pdf);
    }
    // xPercent and yPercent of 50 aim the text at the middle of page 1.
    String contents = "[{'@type':'PdfContent','page':1,'xPercent':50,'yPercent':50,'sections':[{'components':[{'@type':'PdfText','value':'Hello'}]}]}]";
    JsonNode out = run("CreatePDFPauseOnError", "{'CreateNewDocument':true,'NewDocumentName':'over','SaveInFolder':1,'Document':%d,'Contents':" + contents + "}", upload("scaled.pdf", template));
    List<TextPosition> glyphs = new ArrayList<>();
    try (PDDocument pdf = PDDocument.load(download(out.get("NewDocumentCreated").asLong()))) {
      // This PDFTextStripper subclass collects every glyph position instead of building text.
      new PDFTextStripper() {
        @Override
        protected void processTextPosition(TextPosition text) {
          glyphs.add(text);
        }
      }.getText(pdf);
    }
    // The first glyph should start within 1 point of half the A4 width, about 297.6, rather than
    // at a quarter of it as the leftover scale would give.
    assertEquals(PDRectangle.A4.getWidth() / 2, glyphs.get(0).getX(), 1f);
    // The sections set no style; a 12 pt size shows that the scale did not shrink the font.
    assertEquals(12f, glyphs.get(0).getFontSizeInPt(), 0.1f);
  }

  @Test
  void createsAPdfAfterAJobThatMadeAListTypeAndAnswersAFailingInputAsJson() throws Exception {
    // A framework function that takes a LabelValue list runs before the PDF jobs, so CreatePDF is
    // checked after that call.
    answer("/functions/connectedsystems_mergeDictionaries", "[{\"a\":[{\"@type\":\"LabelValue\",\"label\":\"a\",\"value\":[1]}]},{}]");
    String styled = "[{'@type':'PdfContent','page':0,'sections':[{'style':{'fontSize':14},'components':[{'@type':'PdfText','value':'Hi'}]}]}]";
    assertEquals("Hi | ", text(run("CreatePDF", "{'CreateNewDocument':true,'NewDocumentName':'hi','SaveInFolder':1,'Contents':" + styled + "}")));
    // sections is given as an object rather than a list, and page is missing. post is used because
    // run would fail on the 500.
    HttpResponse<String> failed = post("/smart-services/CreatePDF", "{'Contents':[{'@type':'PdfContent','sections':{'a':1}}]}");
    assertEquals(500, failed.statusCode());
    // The error body is JSON whose error text starts with the exception's class name.
    assertTrue(JSON.readTree(failed.body()).get("error").asText().startsWith("java.lang.NullPointerException"));
  }

  @Test
  void extractsAPageRange() throws Exception {
    long id = upload("five.pdf", pdf(5));
    // StartPage and EndPage are both kept, so pages 2 to 4 of the five remain.
    assertEquals("Page 2 | Page 3 | Page 4 | ", text(run("ExtractPDFPagesPauseOnError",
        "{'CreateNewDocument':true,'NewDocumentName':'part','SaveInFolder':1,'Document':%d,'StartPage':2,'EndPage':4}", id)));
  }

  @Test
  void fillsAndFlattensAForm() throws Exception {
    long id = upload("form.pdf", form());
    // The field names are given as FIRSTNAME and city while the form has firstName and city; the
    // text check below expects both to be filled. CreateNewDocument false with ExistingDocument
    // equal to Document writes the result over the uploaded document.
    JsonNode out = run("FillPDF", "{'CreateNewDocument':false,'ExistingDocument':%d,'Document':%d,"
        + "'PdfFields':[{'name':'FIRSTNAME','value':'Ada'},{'name':'city','value':'London'}],'Flatten':true}", id, id);
    // When writing over a document, NewDocumentCreated reports that same id.
    assertEquals(id, out.get("NewDocumentCreated").asLong());
    try (PDDocument pdf = PDDocument.load(download(id))) {
      // Flattening removes every field, and the filled values remain as page text.
      assertTrue(pdf.getDocumentCatalog().getAcroForm().getFields().isEmpty());
      assertEquals("Ada\nLondon\n", new PDFTextStripper().getText(pdf));
    }
  }

  @Test
  void makesAnUnprotectedCopy() throws Exception {
    // The document's user password is "secret" and its owner password "owner"; DocumentPassword
    // gives the user password.
    long id = upload("locked.pdf", protectedPdf());
    JsonNode out = run("CreateUnprotectedCopyPDF", "{'ProtectedDocument':%d,'DocumentPassword':'secret','NewDocumentName':'open','SaveInFolder':1}", id);
    assertFalse(out.get("Error").asBoolean());
    try (PDDocument pdf = PDDocument.load(download(out.get("NewDocumentCreated").asLong()))) {
      assertFalse(pdf.isEncrypted());
      assertEquals("Page 1\n", new PDFTextStripper().getText(pdf));
    }
  }

  @Test
  void encryptsWithOwnerAndUserPasswords() throws Exception {
    long id = upload("plain.pdf", pdf(1));
    JsonNode out = run("EncryptPDFSmartService", "{'DocumentToEncrypt':%d,'Destination':1,'EncryptedDocumentName':'locked',"
        + "'OwnerPassword':'owner','UserPassword':'user','AllowPrinting':false}", id);
    assertTrue(out.get("IsSuccess").asBoolean());
    byte[] locked = download(out.get("EncryptedDocument").asLong());
    try (PDDocument asUser = PDDocument.load(locked, "user"); PDDocument asOwner = PDDocument.load(locked, "owner")) {
      // The encryption is expected to use a 256-bit key.
      assertEquals(256, asUser.getEncryption().getLength());
      assertFalse(asUser.getCurrentAccessPermission().canPrint());
      // The owner password alone grants owner permission; the user password keeps printing off
      // because AllowPrinting is false.
      assertTrue(asOwner.getCurrentAccessPermission().isOwnerPermission());
    }
  }

  @Test
  void theUserPasswordAloneGivesNoOwnerRights() throws Exception {
    // With no OwnerPassword given, the user password must give neither owner rights nor printing.
    JsonNode out = run("EncryptPDFSmartService", "{'DocumentToEncrypt':%d,'Destination':1,'EncryptedDocumentName':'locked',"
        + "'UserPassword':'user','AllowPrinting':false}", upload("plain.pdf", pdf(1)));
    try (PDDocument asUser = PDDocument.load(download(out.get("EncryptedDocument").asLong()), "user")) {
      assertFalse(asUser.getCurrentAccessPermission().isOwnerPermission() || asUser.getCurrentAccessPermission().canPrint());
    }
  }

  @Test
  void aReadOnlyEncryptedCopyMayNotBeModified() throws Exception {
    // ReadOnly takes away modifying and annotating, while printing stays allowed because
    // AllowPrinting is not set.
    JsonNode out = run("EncryptPDFSmartService", "{'DocumentToEncrypt':%d,'Destination':1,'EncryptedDocumentName':'fixed',"
        + "'OwnerPassword':'owner','UserPassword':'user','ReadOnly':true}", upload("plain.pdf", pdf(1)));
    try (PDDocument asUser = PDDocument.load(download(out.get("EncryptedDocument").asLong()), "user")) {
      assertFalse(asUser.getCurrentAccessPermission().canModify() || asUser.getCurrentAccessPermission().canModifyAnnotations());
      assertTrue(asUser.getCurrentAccessPermission().canPrint());
    }
  }

  @Test
  void convertsAPdfToPngPagesAndToOneTiff() throws Exception {
    long id = upload("three.pdf", pdf(3));
    // 36 DPI is half of PDF's 72 points per inch. A4's 595.3-point width therefore renders at
    // about 298 pixels, checked within 1.
    JsonNode pngs = run("ConvertPDFToImage", "{'Document':%d,'SaveInFolder':1,'Image Format':'PNG','DPI Resolution':36}", id).get("ImagesCreated");
    assertEquals(3, pngs.size());
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(download(pngs.get(0).asLong())));
    assertEquals(Math.round(PDRectangle.A4.getWidth() / 2), page.getWidth(), 1);
    // 'mp_tiff' gives one multi-page TIFF, not one file per page.
    JsonNode tiff = run("ConvertPDFToImage", "{'Document':%d,'SaveInFolder':1,'Image Format':'mp_tiff','DPI Resolution':36}", id).get("ImagesCreated");
    assertEquals(1, tiff.size());
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(download(tiff.get(0).asLong())))) {
      // The TIFF plug-in's reader is created directly, and getNumImages(true) scans the whole file
      // to count its pages.
      ImageReader reader = new TIFFImageReaderSpi().createReaderInstance();
      reader.setInput(in);
      assertEquals(3, reader.getNumImages(true));
    }
  }

  @Test
  void extractsFileAttachments() throws Exception {
    long id = upload("attached.pdf", withAttachment());
    JsonNode out = run("ExtractPDFAttachments", "{'Document':%d,'SaveInFolder':1}", id);
    // Contexts holds each attachment annotation's contents, and Attachments holds the ids of the
    // extracted embedded files.
    assertEquals("Meeting notes", out.get("Contexts").get(0).asText());
    assertEquals("The notes", new String(download(out.get("Attachments").get(0).asLong()), StandardCharsets.UTF_8));
  }

  @Test
  void convertsPngJpegAndTiffImagesToOnePdf() throws Exception {
    long png = upload("a.png", image("png"));
    long jpg = upload("b.jpg", image("jpg"));
    long tiff = upload("c.tiff", tiff(2));
    // Two single images and a two-page TIFF give 4 pages.
    JsonNode out = run("ConvertImageToPDF", "{'ImagesDocument':[%d,%d,%d],'newPDFName':'album','SaveInFolder':1,'DPI Resolution':144}", png, jpg, tiff);
    assertTrue(out.get("Success").asBoolean());
    try (PDDocument pdf = PDDocument.load(download(out.get("PDFCreated").asLong()))) {
      assertEquals(4, pdf.getNumberOfPages());
      // At 144 DPI the 200-pixel-wide PNG becomes 200 * 72 / 144 = 100 points wide.
      assertEquals(100f, pdf.getPage(0).getMediaBox().getWidth(), 0.01f);
    }
  }

  @Test
  void copiesDocumentsToAFolder() throws Exception {
    byte[] bytes = pdf(1);
    long id = upload("report.pdf", bytes);
    // The copy goes to folder 42 and must keep the original bytes unchanged.
    JsonNode copies = run("CopyDocumentService", "{'documents':[%d],'destinationFolder':42}", id).get("newDocuments");
    assertEquals(1, copies.size());
    assertArrayEquals(bytes, download(copies.get(0).asLong()));
  }

  @Test
  void pausesOnErrorOnlyWhenAsked() throws Exception {
    // A PNG given as the PDF input makes the extraction fail.
    long notAPdf = upload("picture.png", image("png"));
    String inputs = "{'CreateNewDocument':true,'NewDocumentName':'x','SaveInFolder':1,'Document':%d,'StartPage':1,'EndPage':1,'PauseOnError':%s}";
    // With PauseOnError false, the failure comes back in a 200 answer: ErrorOccurred is true and
    // NewDocumentCreated is null.
    JsonNode reported = run("ExtractPDFPagesPauseOnError", inputs, notAPdf, false);
    assertTrue(reported.get("ErrorOccurred").asBoolean());
    assertTrue(reported.get("NewDocumentCreated").isNull());
    // With PauseOnError true, the same inputs make the request fail with a 500.
    HttpResponse<String> paused = post("/smart-services/ExtractPDFPagesPauseOnError", String.format(inputs, notAPdf, true));
    assertEquals(500, paused.statusCode());
  }

  @Test
  void reportsAMissingDocumentInTheErrorOutputs() throws Exception {
    // Document 9999 is used as a missing document. Each service must report it in its own error
    // output, since run still demands a 200.
    assertFalse(run("ExtractPDFAttachments", "{'Document':9999,'SaveInFolder':1}").get("ErrorText").asText().isEmpty());
    assertTrue(run("CreateUnprotectedCopyPDF", "{'ProtectedDocument':9999,'DocumentPassword':'x','NewDocumentName':'x','SaveInFolder':1}").get("Error").asBoolean());
    assertFalse(run("EncryptPDFSmartService", "{'DocumentToEncrypt':9999,'Destination':1,'EncryptedDocumentName':'x','UserPassword':'x'}").get("IsSuccess").asBoolean());
    assertFalse(run("ConvertImageToPDF", "{'ImagesDocument':[9999],'newPDFName':'x','SaveInFolder':1}").get("Success").asBoolean());
  }

  // Routes

  private static long upload(String name, byte[] bytes) throws Exception {
    // The name goes into the query string without URL encoding, which works for the plain file
    // names used here.
    HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/documents?name=" + name + "&folder=1"))
        .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
    return JSON.readTree(response.body()).get("id").asLong();
  }

  private static byte[] download(long id) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(base + "/documents/" + id)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
  }

  private static HttpResponse<String> post(String path, String json) throws Exception {
    // Every single quote becomes a double quote, so input values cannot contain an apostrophe.
    return postTo(path, json.replace('\'', '"'));
  }

  /** Runs a smart service that must succeed; inputs in JSON with ' for ", formatted with args. */
  private static JsonNode run(String key, String inputs, Object... args) throws Exception {
    // The response body is passed as the assertion message, so a failing status shows the server's
    // error.
    HttpResponse<String> response = post("/smart-services/" + key, String.format(inputs, args));
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  /** The text of the new document, its lines joined with " | ". */
  private static String text(JsonNode out) throws Exception {
    // The document id comes from the NewDocumentCreated output.
    try (PDDocument pdf = PDDocument.load(download(out.get("NewDocumentCreated").asLong()))) {
      // Each line ends in a newline, so the result keeps a trailing " | ", as in "Hi | ".
      return new PDFTextStripper().getText(pdf).replace("\n", " | ");
    }
  }

  // Documents made for the tests

  private static byte[] pdf(int pages) throws IOException {
    try (PDDocument pdf = new PDDocument()) {
      // Pages are numbered from 1 and each shows "Page i" in 20 pt Helvetica at (72, 400); the
      // text assertions rely on this.
      for (int i = 1; i <= pages; i++) {
        PDPage page = new PDPage(PDRectangle.A4);
        pdf.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
          content.beginText();
          content.setFont(PDType1Font.HELVETICA, 20);
          content.newLineAtOffset(72, 400);
          content.showText("Page " + i);
          content.endText();
        }
      }
      return save(pdf);
    }
  }

  private static byte[] pdfWithImage() throws IOException {
    try (PDDocument pdf = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.A4);
      pdf.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
        // The 800x600 picture is drawn at 400x300 points.
        content.drawImage(LosslessFactory.createFromImage(pdf, picture(800, 600)), 50, 200, 400, 300);
      }
      return save(pdf);
    }
  }

  private static byte[] form() throws IOException {
    try (PDDocument pdf = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.A4);
      pdf.addPage(page);
      PDAcroForm form = new PDAcroForm(pdf);
      pdf.getDocumentCatalog().setAcroForm(form);
      PDResources resources = new PDResources();
      // The default appearance names /Helv, so that font must be present in the form's default
      // resources.
      resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
      form.setDefaultResources(resources);
      String[] names = { "firstName", "city" };
      for (int i = 0; i < names.length; i++) {
        PDTextField field = new PDTextField(form);
        field.setPartialName(names[i]);
        field.setDefaultAppearance("/Helv 12 Tf 0 g");
        // Fields stack 40 points apart: firstName at y 700 and city at y 660.
        field.getWidgets().get(0).setRectangle(new PDRectangle(72, 700 - 40 * i, 200, 20));
        // Each field's widget is tied to the page and also added to the page's annotations, so the
        // field shows on that page.
        field.getWidgets().get(0).setPage(page);
        page.getAnnotations().add(field.getWidgets().get(0));
        form.getFields().add(field);
      }
      return save(pdf);
    }
  }

  private static byte[] protectedPdf() throws IOException {
    try (PDDocument pdf = PDDocument.load(pdf(1))) {
      // StandardProtectionPolicy takes the owner password first and the user password second:
      // "owner", then "secret".
      pdf.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
      return save(pdf);
    }
  }

  private static byte[] withAttachment() throws IOException {
    try (PDDocument pdf = PDDocument.load(pdf(1))) {
      PDEmbeddedFile file = new PDEmbeddedFile(pdf, new ByteArrayInputStream("The notes".getBytes(StandardCharsets.UTF_8)));
      // The size is the byte length of "The notes", 9 bytes in UTF-8.
      file.setSize(9);
      PDComplexFileSpecification spec = new PDComplexFileSpecification();
      spec.setFile("notes.txt");
      spec.setEmbeddedFile(file);
      PDAnnotationFileAttachment attachment = new PDAnnotationFileAttachment();
      attachment.setFile(spec);
      // These contents are what the extraction returns as the attachment's context.
      attachment.setContents("Meeting notes");
      attachment.setRectangle(new PDRectangle(72, 600, 20, 20));
      pdf.getPage(0).getAnnotations().add(attachment);
      return save(pdf);
    }
  }

  /** A 200 x 100 pixel picture. */
  private static byte[] image(String format) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The format name chooses the ImageIO writer, for example "png" or "jpg".
    ImageIO.write(picture(200, 100), format, out);
    return out.toByteArray();
  }

  private static byte[] tiff(int pages) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageWriter writer = new TIFFImageWriterSpi().createWriterInstance();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
      writer.setOutput(out);
      // The sequence must be prepared before pages are written, and ended before the stream
      // closes, for the pages to form one TIFF.
      writer.prepareWriteSequence(null);
      for (int i = 0; i < pages; i++) {
        writer.writeToSequence(new IIOImage(picture(100, 100), null, null), null);
      }
      writer.endWriteSequence();
    }
    return bytes.toByteArray();
  }

  /** A noisy picture, so that JPEG re-encoding makes it much smaller than lossless. */
  private static BufferedImage picture(int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // A fixed seed makes every picture identical from run to run.
    Random random = new Random(1);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Red rises with x, green is random from 0 to 63, and blue rises with y. At x 100 of width
        // 200, red is 100 * 255 / 200 = 127.
        image.setRGB(x, y, (x * 255 / width) << 16 | random.nextInt(64) << 8 | y * 255 / height);
      }
    }
    Graphics2D g = image.createGraphics();
    g.setColor(Color.RED);
    // A red oval covers the middle half of the picture.
    g.fillOval(width / 4, height / 4, width / 2, height / 2);
    g.dispose();
    return image;
  }

  private static byte[] save(PDDocument pdf) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pdf.save(out);
    return out.toByteArray();
  }
}
