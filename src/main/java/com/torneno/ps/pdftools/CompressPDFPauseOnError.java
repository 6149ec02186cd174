/*
 * Smart service that shrinks a stored PDF by re-encoding its page images as JPEG and hands the
 * result to the pause-on-error base for storing. validate replaces an out-of-range Quality with 50
 * before runSmartService uses it, and the base class decides whether a failure is thrown or
 * reported through the outputs.
 */
package com.torneno.ps.pdftools;

import com.torneno.ps.utils.LoadPDF;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({ "CreateNewDocument", "NewDocumentName", "NewDocumentDesc", "SaveInFolder", "ExistingDocument", "Document", "Quality", "PauseOnError", "ErrorOccurred", "ErrorText" })
public class CompressPDFPauseOnError extends AbstractPDFDocumentGenerationPauseOnError {

	private static final Logger LOG = Logger.getLogger(CompressPDFPauseOnError.class);

	private Long document;
	private Integer quality;

	public CompressPDFPauseOnError(ContentService cs) {
		super(cs);
	}

	@Override
	void runSmartService(File tempPdf) throws Exception {
		// try-with-resources closes the loaded document on every path, including the fallback
		// copy.
		try (PDDocument pdfDoc = LoadPDF.load(cs, document)) {
		for (PDPage page : pdfDoc.getPages()) {
			PDResources resources = page.getResources();
			// Only XObjects listed directly in the page resources are visited. Each image that
			// decodes is replaced under its own name by a JPEG at quality/100; for example, 40
			// becomes 0.4F.
			for (COSName name : resources.getXObjectNames()) {
				PDXObject PDXObject = resources.getXObject(name);
				if (PDXObject instanceof PDImageXObject) {
					PDImageXObject image = (PDImageXObject) PDXObject;
					BufferedImage bi;
					try {
						bi = image.getImage();
					} catch (Exception e) {
						LOG.error("Unable to get image for compression", e);
						// keep moving with next image
						continue;
					}
					PDImageXObject newJpeg = JPEGFactory.createFromImage(pdfDoc, bi, (float) quality / 100F);
					resources.put(name, newJpeg);
				}
			}
			// Stores the updated resources back on the page.
			page.setResources(resources);
		}
		try {
			pdfDoc.save(tempPdf);
		} catch (IOException e) {
			LOG.error(e.getMessage());
			try (FileInputStream fis = new FileInputStream(new File(cs.getInternalFilename(document)));
					FileOutputStream fos = new FileOutputStream(tempPdf)) {
				IOUtils.copy(fis, fos);
			}
		}
		}
	}

	@Override
	public void validate(MessageContainer messages) {
		super.validate(messages);
		if (quality == null || quality < 0 || quality > 100) {
			// default to 50 compression
			quality = 50;
		}
	}

	@Input(required = Required.ALWAYS)
	@Name("Document")
	@DocumentDataType
	public void setDocument(Long val) {
		document = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("Quality")
	public void setQuality(Integer val) {
		quality = val;
	}

}
