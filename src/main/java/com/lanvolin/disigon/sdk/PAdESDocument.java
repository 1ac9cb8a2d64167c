/*
 * Reads a PDF with PDFBox, keeps only the signature fields that hold a signature, and turns each
 * signature's Contents into a P7MDocument. load must run first; before it the count is 0 and the
 * index methods have no list. Indexes refer to the filtered list, so index 0 is the first signed
 * field, not the first field.
 */
package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PAdESDocument {

	private PDDocument reader;
	private List<PDSignatureField> signatures;
	private byte[] pdf;

	public PAdESDocument() {

	}

	public int load(byte[] pdf) throws IOException {
		this.pdf = pdf;
		// The raw bytes are kept because getContents reads the signature out of them.
		reader = PDDocument.load(pdf);

		signatures = reader.getSignatureFields();
		// a field not yet signed holds no signature
		signatures.removeIf(field -> field.getSignature() == null);

		return getNumberOfSignatures();
	}

	public int getNumberOfSignatures() {
		return signatures != null ? signatures.size() : 0;
	}

	public String getSubFilter(int index) {
		// Same index as getSignature, over signed fields only.
		return signatures.get(index).getSignature().getSubFilter();
	}

	public P7MDocument getSignature(int index) throws SignatureException {
		PDSignatureField signatureField = signatures.get(index);
		PDSignature signature = signatureField.getSignature();
		try {
			// The Contents bytes are parsed as DER or, failing that, as PEM or Base64 by
			// fromByteArray.
			byte[] sig = signature.getContents(pdf);
			return P7MDocument.fromByteArray(sig);
		} catch (IOException e) {
			e.printStackTrace();
			// no PAdES signature
			throw new SignatureException(SignatureException.ERROR_PDF_SIGNATURE_EXCEPTION);
		}
	}
}
