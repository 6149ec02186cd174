/*
 * Turns a list of process typed values into PDF content objects during validation, then renders
 * them into a temporary PDF, optionally on top of a template document. validate fills contentList
 * from the Contents input and records one error per value that cannot be converted.
 * runSmartService then reads contentList and the optional Document input and hands both to
 * CreatePDFUtil. The class is marked deprecated and placed in the deprecated palette.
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

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({"CreateNewDocument", "NewDocumentName", "NewDocumentDesc",
	"SaveInFolder", "ExistingDocument", "Document"})
public class CreatePDF extends AbstractPDFDocumentGeneration {

	private static final Logger LOG = Logger.getLogger(CreatePDF.class);
	
	// Used only in validate, to map typed values onto Java classes.
	private TypeService ts;
	
	// Content id of the optional template; null when no Document input was given.
	private Long document;
	private TypedValue[] tvs;
	// Filled only by validate, with one entry per typed value that converts, and read by
	// runSmartService; if validate added nothing, an empty list reaches CreatePDFUtil.
	private List<PdfContent> contentList = new ArrayList<PdfContent>();
	
	public CreatePDF(ContentService cs, TypeService ts) {
		super(cs);
		this.ts = ts;
	}
	
	/*
	 * Reads template Document, creates tempPdf 
	 */
	@Override 
	void runSmartService(File tempPdf) throws Exception {
		// Stays null without a template, so CreatePDFUtil receives a null input file; otherwise it
		// points at the internal file of the document's current version.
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
		// Base-class checks run first so their errors are reported alongside the content errors.
		super.validate(messages);
		
		// A null or empty Contents array gives a single contents.missing error and skips the
		// conversion entirely.
		if(tvs == null || tvs.length == 0) {
			messages.addError("Contents", "contents.missing");
			return;
		}
		
		// This maps each type name in the urn:talsatra:ps:pdftools namespace to its Java class.
		// Nested values (sections, styles, colors, text, images) are then built as the matching
		// classes.
		Map<QName, Class<?>> map = new HashMap<QName, Class<?>>();
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfContent"), PdfContent.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfSection"), PdfSection.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfColor"), PdfColor.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfStyle"), PdfStyle.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfText"), PdfText.class);
		map.put(new QName("urn:talsatra:ps:pdftools", "PdfImage"), PdfImage.class);
		
		// Each failure is recorded and the loop continues, so with three values where the second
		// fails, contentList holds two entries and messages holds one contents.error.
		for(TypedValue tv : tvs) {
			LOG.debug("Found TypedValue: "+tv);
			try {
				// If the mapper yields another class, the cast throws ClassCastException, which
				// the catch below records like any other conversion failure.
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
	
	// Required input; its raw values are converted only later, in validate.
	@Input(required=Required.ALWAYS)
	@Name("Contents")
	public void setContent(TypedValue[] val) {
		tvs = val;
	}

}
