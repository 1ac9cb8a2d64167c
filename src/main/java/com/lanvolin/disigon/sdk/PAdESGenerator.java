/*
 * Builds a signed PDF with PDFBox external signing: the signature is appended to the document in
 * memory. A document is loaded first, through the constructor or a load method. init then creates
 * the signature dictionary; when width times height is nonzero it also builds a visible appearance
 * from a one-page template. signPDF next saves incrementally, hands the byte-range content to
 * DisigonSigner and writes the returned DER CMS back into the file. The document, signature
 * options and output buffer are fields shared across these calls, so init must run before signPDF
 * on the same instance.
 */
package com.lanvolin.disigon.sdk;

import com.lanvolin.disigon.sdk.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;
import org.spongycastle.cert.X509CertificateHolder;

public class PAdESGenerator {

	/**
	 * Values for the subFilter argument of init, which stores the string in the signature
	 * dictionary as a PDF name.
	 */
	public static String SUBFILTER_PKCS_DETACHED = "adbe.pkcs7.detached";
	public static String SUBFILTER_ETSI_CADES = "ETSI.CAdES.detached";

	private final int SIGNATURESIZE = 9000;
	PDDocument document;
	/**
	 * Receives the incremental save. sign replaces it with a fresh stream on every call, so
	 * getSignedPDF returns the latest result, or an empty array before any signing.
	 */
	ByteArrayOutputStream bouts = new ByteArrayOutputStream();
	/**
	 * Replaced on each sign(InputStream) call; it holds the byte-range content handed to the
	 * signer.
	 */
	ByteArrayOutputStream toSignStream = new ByteArrayOutputStream();

	PDSignature signature;

	/**
	 * Set by the signPDF overloads and read by sign(InputStream); a non-null selector takes
	 * priority over certificate.
	 */
	DisigonSigner signer;
	CertSelector selector;
	boolean pades;
	boolean multisignature;
	TSAClient tsaClient;
	X509CertificateHolder certificate;
	/**
	 * Created only for a visible signature, so it stays null for an invisible one; sign closes it
	 * once the signature bytes are written.
	 */
	SignatureOptions signatureOptions;

	public PAdESGenerator() {

	}

	public PAdESGenerator(PDDocument document) {
		this.document = document;
	}

	/**
	 * Replaces any earlier document and returns the number of signature fields it already holds.
	 */
	public int load(byte[] pdf) throws IOException {
		document = PDDocument.load(pdf);
		return document.getSignatureFields().size();
	}

	public int load(InputStream pdfIns) throws IOException {
		document = PDDocument.load(pdfIns);
		return document.getSignatureFields().size();
	}

	public void init(int pageIndex, float x, float y, float width, float height, String message, String reason, String name, String location, String fieldName, String subFilter, byte[] image) throws SignatureException {
		// Uses Courier Bold for the appearance text.
		init(pageIndex, x, y, width, height, PDType1Font.COURIER_BOLD, message, reason, name, location, fieldName, subFilter, image);
	}

	public void init(int pageIndex, float x, float y, float width, float height, PDFont font, String message, String reason, String name, String location, String fieldName, String subFilter, byte[] image) throws SignatureException {

		signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(COSName.getPDFName(subFilter));

		/*
		 * Set name, location, reason
		 */
		if (name != null) {
			signature.setName(name);
		}
		if (location != null) {
			signature.setLocation(location);
		}
		if (reason != null) {
			signature.setReason(reason);
		}

		// The crop box converts the fractional coordinates to page units. Example: a 595 by 842
		// box with x=0.1 and width=0.5 gives an x of 59 and a width of 297 after the int casts
		// truncate.
		PDRectangle pageRect = document.getPage(pageIndex).getCropBox();
		signature.setSignDate(Calendar.getInstance());
		// The signature is visible only when the product is nonzero, so a zero width or height
		// makes it invisible.
		if (width * height != 0.0f) {
			// coordinates are given as fractions of the page size
			Rectangle rect = new Rectangle();
			rect.setX((int) (x * pageRect.getWidth()));
			rect.setY((int) (y * pageRect.getHeight()));
			rect.setWidth((int) (width * pageRect.getWidth()));
			rect.setHeight((int) (height * pageRect.getHeight()));

			PDRectangle rectangle = createSignatureRectangle(document, rect, pageIndex);
			signatureOptions = new SignatureOptions();
			try {
				signatureOptions.setVisualSignature(createVisualSignatureTemplate(document, pageIndex, rectangle, font, message, name, location, reason, image));
			} catch (IOException e) {
				e.printStackTrace();
				throw new SignatureException(SignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
			}
			// The options carry the template and the page index, which tells PDFBox where to put
			// the widget.
			signatureOptions.setPage(pageIndex);
			try {
				// No SignatureInterface is passed, so nothing is signed yet; the CMS is supplied
				// later through external signing in sign().
				document.addSignature(signature, null, signatureOptions);
			} catch (IOException e) {
				e.printStackTrace();
				throw new SignatureException(SignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
			}
		} else {
			// invisible signature
			try {
				// The cast picks the overload that takes a SignatureInterface, because a bare null
				// would match more than one addSignature overload.
				document.addSignature(signature, (SignatureInterface) null);
			} catch (IOException e) {
				e.printStackTrace();
				throw new SignatureException(SignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
			}
		}
	}

	public byte[] getSignedPDF() {
		return bouts.toByteArray();
	}

	/**
	 * The certificate is cleared so that sign(InputStream) takes the selector branch.
	 */
	public byte[] signPDF(DisigonSigner signer, CertSelector selector, boolean pades, boolean multisignature, TSAClient tsaClient) throws SignatureException, IOException {
		this.signer = signer;
		this.selector = selector;
		this.pades = pades;
		this.multisignature = multisignature;
		this.tsaClient = tsaClient;

		this.certificate = null;

		return sign();
	}

	public byte[] signPDF(DisigonSigner signer, X509CertificateHolder certificate, boolean pades, boolean multisignature, TSAClient tsaClient) throws SignatureException, IOException {
		this.signer = signer;
		// The selector is cleared so that the given certificate is the one used.
		this.selector = null;
		this.pades = pades;
		this.multisignature = multisignature;
		this.tsaClient = tsaClient;

		this.certificate = certificate;

		return sign();

	}

	/**
	 * The order matters. saveIncrementalForExternalSigning must come first, because it writes the
	 * file with a placeholder /Contents. getContent then streams the bytes around that
	 * placeholder, and setSignature fills the placeholder in, which completes bouts.
	 */
	private byte[] sign() throws SignatureException, IOException {

		bouts = new ByteArrayOutputStream();
		ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(bouts);
		// invoke external signature service
		byte[] cmsSignature = sign(externalSigning.getContent());

		// set signature bytes received from the service
		externalSigning.setSignature(cmsSignature);
		// The options hold the visual template stream, so they are closed only after the
		// incremental save has used them.
		IOUtils.closeQuietly(signatureOptions);

		return bouts.toByteArray();
	}

	/**
	 * Reads the whole byte-range content into memory and has the signer build a CMS over it. Any
	 * exception is printed and thrown on to the caller.
	 */
	private byte[] sign(InputStream is) throws SignatureException, IOException {
		try {
			toSignStream = new ByteArrayOutputStream();

			FileUtil.copy(is, toSignStream);

			byte[] toSign = toSignStream.toByteArray();
			P7MDocument sigDoc;
			// When a selector is set it picks the certificate from the token; otherwise the
			// certificate given to signPDF is used.
			if (selector != null)
				sigDoc = signer.sign(toSign, selector, pades, true, false, tsaClient);
			else
				sigDoc = signer.sign(toSign, certificate, pades, true, false, tsaClient);
			// The DER encoding is what setSignature embeds in /Contents.
			return sigDoc.toDER();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private PDRectangle createSignatureRectangle(PDDocument doc, Rectangle humanRect, int pageIndex) {
		float x = humanRect.getX();
		float y = humanRect.getY();
		float width = humanRect.getWidth();
		float height = humanRect.getHeight();

		PDPage page = doc.getPage(pageIndex);
		PDRectangle pageRect = page.getCropBox();
		PDRectangle rect = new PDRectangle();
		// y is measured from the top of the page, PDF coordinates from the bottom
		rect.setLowerLeftX(x);
		rect.setUpperRightX(x + width);
		// Example: with a page height of 842, a top y of 84 and a height of 84, the lower-left y
		// is 674 and the upper-right y is 758.
		rect.setLowerLeftY(pageRect.getHeight() - y - height);
		rect.setUpperRightY(pageRect.getHeight() - y);
		return rect;
	}

	/**
	 * Create a template PDF document with empty signature and return it as a
	 * stream.
	 */
	private InputStream createVisualSignatureTemplate(PDDocument srcDoc, int pageNum, PDRectangle rect, PDFont font, String message, String name, String location, String reason, byte[] image) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			// The template page copies the source page's media box, so the widget rectangle refers
			// to the same page space.
			PDPage page = new PDPage(srcDoc.getPage(pageNum).getMediaBox());
			doc.addPage(page);
			PDAcroForm acroForm = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(acroForm);
			PDSignatureField signatureField = new PDSignatureField(acroForm);
			PDAnnotationWidget widget = signatureField.getWidgets().get(0);
			List<PDField> acroFormFields = acroForm.getFields();
			acroForm.setSignaturesExist(true);
			acroForm.setAppendOnly(true);
			// Marking the dictionary direct writes it inline instead of as a separate indirect
			// object.
			acroForm.getCOSObject().setDirect(true);
			acroFormFields.add(signatureField);

			widget.setRectangle(rect);

			PDStream stream = new PDStream(doc);
			PDFormXObject form = new PDFormXObject(stream);

			PDResources res = new PDResources();
			form.setResources(res);
			form.setFormType(1);
			// The bounding box starts at 0,0 with the widget's size, so every drawing below uses
			// coordinates local to the box.
			PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
			float height = bbox.getHeight();
			float width = bbox.getWidth();
			form.setBBox(bbox);

			// appearance
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect(true);
			// The form XObject's stream doubles as the normal appearance, so the content written
			// through cs becomes the widget's look.
			PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSStream());

			appearance.setNormalAppearance(appearanceStream);
			widget.setAppearance(appearance);

			try (PDPageContentStream cs = new PDPageContentStream(doc, appearanceStream)) {

				// show background image
				// save and restore graphics if the image is too large and needs
				// to be scaled
				cs.saveGraphicsState();

				if (image != null) {
					PDImageXObject img = PDImageXObject.createFromByteArray(doc, image, "image");

					float scaleY = rect.getHeight() / img.getHeight();
					float scaleX = rect.getWidth() / img.getWidth();
					// The smaller ratio is used so the image fits both ways and keeps its aspect
					// ratio. Example: a 200 by 100 box and a 400 by 100 image give scaleY 1 and
					// scaleX 0.5, so the image is drawn at 200 by 50.
					float scale = (scaleY > scaleX) ? scaleX : scaleY;
					cs.transform(Matrix.getScaleInstance(scale, scale));
					cs.drawImage(img, 0, 0);

					System.out.println(String.format("box: w: %f, h: %f, rect: w: %f, h: %f", width, height, rect.getWidth(), rect.getHeight()));
					System.out.println(String.format("img: w: %d, h: %d", img.getWidth(), img.getHeight()));
				}
				// Restoring the state undoes the image scale before the text is drawn, so the text
				// is not scaled with it.
				cs.restoreGraphicsState();

				final float fontSize = 5.0f;

				// show text
				float topOffset = 25;
				float charSpacing = fontSize / 1;

				cs.beginText();
				cs.setFont(font, fontSize);
				cs.setNonStrokingColor(0);

				// The first baseline sits one font size in from the left and 25 units below the
				// top of the box; a box 84 high puts it at y 59.
				cs.newLineAtOffset(fontSize, height - topOffset);

				float textWidth, leading;

				// A null value still shows an empty string, so the line offsets that follow stay
				// the same.
				if (message != null) {
					textWidth = font.getStringWidth(message);
					leading = (width + textWidth) / 2;
					cs.setLeading(leading);
					cs.showText(message);

				} else
					cs.showText("");
				// newLineAtOffset moves relative to the start of the current line, and a negative
				// y moves downward. Each later line is therefore placed below the previous one, inside
				// the box: with font size 5 the name sits 10 units below the message, and the
				// location sits 12 below the name and 5 to the right.
				cs.newLineAtOffset(0, -charSpacing * 2);
				if (name != null) {
					textWidth = font.getStringWidth(name);
					leading = (width + textWidth) / 2;
					cs.setLeading(leading);
					cs.showText(name);
				} else
					cs.showText("");
				cs.newLineAtOffset(fontSize, -(charSpacing * 2 + 2));
				if (location != null) {
					textWidth = font.getStringWidth(location);
					leading = (width + textWidth) / 2;
					cs.setLeading(leading);
					cs.showText(location);
				} else
					cs.showText("");
				// The reason line moves down another 12 units and right another 5, so each of the
				// last two lines is indented further than the one above it.
				cs.newLineAtOffset(fontSize, -(charSpacing * 2 + 2));
				if (reason != null) {
					textWidth = font.getStringWidth(reason);
					leading = (width + textWidth) / 2;
					cs.setLeading(leading);
					cs.showText(reason);
				} else
					cs.showText("");

				cs.endText();
			}

			// no need to set annotations and /P entry

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bytes are copied out before try-with-resources closes the template document, so
			// the returned stream does not depend on it.
			doc.save(baos);
			return new ByteArrayInputStream(baos.toByteArray());
		}
	}

	/**
	 * Create a new PDSignature on the field sigFieldName if it exists and is
	 * not yet signed; throws if the field is already signed, returns null if
	 * the field does not exist.
	 */
	private PDSignature findExistingSignature(PDAcroForm acroForm, String sigFieldName) {
		PDSignature signature = null;
		PDSignatureField signatureField;
		if (acroForm != null) {
			signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
			if (signatureField != null) {
				// retrieve signature dictionary
				signature = signatureField.getSignature();
				if (signature == null) {
					signature = new PDSignature();
					// Storing the new dictionary as the field's /V value attaches it to that
					// field.
					signatureField.getCOSObject().setItem(COSName.V, signature);
				} else {
					throw new IllegalStateException("The signature field " + sigFieldName + " is already signed.");
				}
			}
		}
		return signature;
	}

	/**
	 * An integer rectangle in page units with y measured from the top of the page;
	 * createSignatureRectangle converts it to PDF coordinates.
	 */
	public static class Rectangle {
		int x;
		int y;
		int width;
		int height;

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}

}
