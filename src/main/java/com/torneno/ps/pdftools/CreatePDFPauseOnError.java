/*
 * Builds a PDF from typed content values the same way CreatePDF does, but on the pause-on-error
 * base class; its order list adds PauseOnError, ErrorOccurred and ErrorText to the parameters.
 * validate converts each Contents value into a PdfContent and appends it to contentList, recording
 * an error for each value that fails. runSmartService then passes contentList and the optional
 * template file to CreatePDFUtil to write the given temporary PDF. Unlike CreatePDF, it is listed
 * in the PDF Tools palette.
 */
package com.torneno.ps.pdftools;

import com.torneno.ps.pdftools.types.createpdf.PdfColor;
import com.torneno.ps.pdftools.types.createpdf.PdfContent;
import com.torneno.ps.pdftools.types.createpdf.PdfImage;
import com.torneno.ps.pdftools.types.createpdf.PdfSection;
import com.torneno.ps.pdftools.types.createpdf.PdfStyle;
import com.torneno.ps.pdftools.types.createpdf.PdfText;
import com.torneno.ps.pdftools.utils.CreatePDFUtil;
import com.torneno.ps.utils.CDTClassMapper;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Talsatra Smart Services", palette = "PDF Tools")
@Order({"CreateNewDocument", "NewDocumentName", "NewDocumentDesc",
	"SaveInFolder", "ExistingDocument", "Document", "PauseOnError",
	"ErrorOccurred", "ErrorText"})
public class CreatePDFPauseOnError extends AbstractPDFDocumentGenerationPauseOnError {

	private static final Logger LOG = Logger.getLogger(CreatePDFPauseOnError.class);
	
	private TypeService ts;
	
	// Optional template document id; null means CreatePDFUtil gets no input file.
	private Long document;
	private TypedValue[] tvs;
	// Written only by validate and read only by runSmartService, so at run time it holds whatever
	// validate appended.
	private List<PdfContent> contentList = new ArrayList<PdfContent>();
	
	public CreatePDFPauseOnError(ContentService cs, TypeService ts) {
		super(cs);
		this.ts = ts;
	}
	
	/*
	 * Reads template Document, creates tempPdf 
	 */
	@Override 
	void runSmartService(File tempPdf) throws Exception {
		// The current version id is resolved first so the internal file name refers to the latest
		// content of the template.
		File inputFile = null;
		if(document != null) {
			inputFile = new File(cs.getInternalFilename(cs.getVersionId(document, ContentConstants.VERSION_CURRENT)));
		}
		
		CreatePDFUtil cpu = new CreatePDFUtil();
		cpu.create(cs, contentList, inputFile, tempPdf);		
	}

	/*
	 * Converts populated PdfContent typed values into Java {@link PdfContent} objects
	 */
	@Override
	public void validate(MessageContainer messages) {
		// Lets the base class record its own errors before the Contents checks.
		super.validate(messages);
		
		if(tvs == null || tvs.length == 0) {
			messages.addError("Contents", "contents.missing");
			return;
		}
		
		// Maps each custom data type name to the Java class the mapper should build for it,
		// covering the top-level content and each nested type.
		Map<QName, Class<?>> map = new HashMap<QName, Class<?>>();
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfContent"), PdfContent.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfSection"), PdfSection.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfColor"), PdfColor.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfStyle"), PdfStyle.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfText"), PdfText.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfImage"), PdfImage.class);
		
		// A failing value adds contents.error with the exception message and does not stop the
		// loop; only successfully converted values enter contentList.
		for(TypedValue tv : tvs) {
			LOG.debug("Found TypedValue: "+tv);
			try {
				// The top-level value must come back as a PdfContent; anything else fails the cast
				// and is caught below.
				PdfContent pc = (PdfContent)CDTClassMapper.fromTypedValue(ts, tv, map);
				contentList.add(pc);
			} catch (Exception e) {
				LOG.debug(e, e);
				messages.addError("Contents", "contents.error", e.getMessage());
			}
		}
	}
	
	@Input(required=Required.OPTIONAL)
	@Name("Document")
	@DocumentDataType
	public void setDocument(Long val) {
		document = val;
	}
	
	// Mandatory list of content typed values.
	@Input(required=Required.ALWAYS)
	@Name("Contents")
	public void setContent(TypedValue[] val) {
		tvs = val;
	}

}
