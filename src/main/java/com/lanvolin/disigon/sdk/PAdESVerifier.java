/*
 * Reads the signatures of a PDF. load parses the file, or takes an open PDDocument, and keeps both
 * the signature dictionaries and the raw file bytes. getSignature rebuilds the detached CMS at a
 * given index, adding the signed byte ranges as its content. getSignatureInfo collects page,
 * rectangle, name, location and reason for signed form fields. load must run before the other
 * methods, and indexes follow the order returned by getSignatureDictionaries.
 */
package com.lanvolin.disigon.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PAdESVerifier {

	PDDocument document;
	private List<PDSignature> signatures;
	/**
	 * Kept because getSignedContent cuts the signed bytes out of the file using the /ByteRange
	 * offsets.
	 */
	private byte[] pdf;

	/**
	 * Returns the number of signature dictionaries found, which is the valid index range for the
	 * getters.
	 */
	public int load(byte[] pdf) throws IOException {
		this.pdf = pdf;
		document = PDDocument.load(pdf);
		signatures = document.getSignatureDictionaries();
		return signatures.size();
	}

	/**
	 * The document is saved to memory so that getSignedContent has bytes to slice. The save is
	 * incremental, so those bytes begin with the unchanged bytes the document was read from and
	 * the /ByteRange offsets still hold; a full save would rewrite them.
	 */
	public int load(PDDocument pdf) throws IOException {
		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		pdf.saveIncremental(bouts);
		this.pdf = bouts.toByteArray();
		this. document = pdf;
		signatures = document.getSignatureDictionaries();
		return signatures.size();
	}

	public int getNumberOfSignatures() {
		return signatures.size();
	}

	/**
	 * An index outside 0 to count minus one makes List.get throw IndexOutOfBoundsException.
	 */
	public String getSubFilter(int index) {
		return signatures.get(index).getSubFilter();
	}
	
	public P7MDocument getSignature(int index) throws SignatureException {
		PDSignature sig = signatures.get(index);
		COSDictionary sigDict = sig.getCOSObject();

		// /Contents holds the CMS, which carries no document content, so the content is added
		// below.
		COSString contents = (COSString) sigDict
				.getDictionaryObject(COSName.CONTENTS);

		byte[] content = contents.getBytes();
		P7MDocument signedDoc = P7MDocument.fromByteArray(content);

		sig.getByteRange();

		try {

			// attach the signed byte ranges as content of the detached signature
			byte[] sc = sig.getSignedContent(pdf);
			// The signed bytes are attached as the CMS content, then the result is re-encoded and
			// parsed again, so the caller gets a CMS that includes what was signed.
			SignatureGeneratorEx gen = new SignatureGeneratorEx(signedDoc);
			gen.setContent(sc);

			return P7MDocument.fromByteArray(gen.toDER());
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}

	}

	/**
	 * Only top-level AcroForm fields are walked; a document without a form gives an empty list.
	 */
	List<PDFSignatureInfo> getSignatureInfo(int index) {

		ArrayList<PDFSignatureInfo> signatureInfos = new ArrayList<PAdESVerifier.PDFSignatureInfo>();

		PDPageTree pageTree = document.getPages();

		PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
		if (acroForm == null)
			return signatureInfos;
		for (PDField field : acroForm.getFields()) {

			// a field not yet signed has no signature to describe
			if (field instanceof PDSignatureField && ((PDSignatureField) field).getSignature() != null) {
				PDFSignatureInfo siginfo = new PDFSignatureInfo();
				PDSignatureField sigField = (PDSignatureField) field;
				for (PDAnnotationWidget widget : sigField.getWidgets()) {

					PDPage page = widget.getPage();
					if (page != null) {
						// The page index is 1-based, so the first page gives 1. With several
						// widgets, the last one that has a page sets the index and rectangle.
						siginfo.pageIndex = pageTree.indexOf(widget.getPage())+1;
						siginfo.rect = widget.getRectangle();
					}
					widget.getNormalAppearanceStream();

				}
				siginfo.location = sigField.getSignature().getLocation();
				siginfo.reason = sigField.getSignature().getReason();
				siginfo.name = sigField.getSignature().getName();

				signatureInfos.add(siginfo);

			}

		}

		return signatureInfos;
	}

	/**
	 * Failures on close are printed, not thrown.
	 */
	public void close() {
		try {
			document.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static class PDFSignatureInfo {
		public PDRectangle rect;
		public int pageIndex;
		public byte[] image;
		public String reason;
		public String location;
		public String name;
	}

}
