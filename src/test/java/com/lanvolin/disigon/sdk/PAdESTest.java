/*
 * Tests PAdES signing and reading with two signers: a P11Signer and a P12Signer, each built once
 * per class, with the P11Signer closed and finalized after all tests. Helpers build blank PDFs and
 * a light gray PNG, add one more signature while checking the incremental update, and count
 * rendered text lines in a signature widget. The tests sign visibly and invisibly, expect errors
 * for a truncated image and an unknown certificate label, and read the signatures back, also after
 * one header byte is flipped.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PAdES signing and reading, through P11Signer on SoftHSM2 and through P12Signer.
 */
public class PAdESTest {

	/**
	 * A verify result counts as verified only when both bits are set; masking ignores every other
	 * bit.
	 */
	static final int FLAGS = P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_MD;
	static final String DETACHED = PAdESGenerator.SUBFILTER_PKCS_DETACHED, CADES = PAdESGenerator.SUBFILTER_ETSI_CADES;

	// static, so the signer never becomes garbage and its finalize never runs C_Finalize early
	static P11Signer p11Signer;
	static P12Signer p12Signer;

	@BeforeClass
	public static void setUp() throws Exception {
		p11Signer = TestPki.tokenSigner("pades");
		p12Signer = TestPki.p12Signer("cn");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		p11Signer.close();
		p11Signer.finalize();
	}

	/**
	 * The document is built in memory and saved to a byte array before try-with-resources closes
	 * it.
	 */
	static byte[] pdf(int pages) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++)
				doc.addPage(new PDPage());
			ByteArrayOutputStream bouts = new ByteArrayOutputStream();
			doc.save(bouts);
			return bouts.toByteArray();
		}
	}

	/**
	 * The image is light, so drawing it in the widget adds no dark rows to the textLines count.
	 */
	static byte[] image() throws Exception {
		BufferedImage img = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 60, 20);
		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bouts);
		return bouts.toByteArray();
	}

	/**
	 * The number of bands of dark rows in the first widget of the rendered page: one per text line,
	 * as the image is light.
	 */
	static int textLines(byte[] pdf, int page) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDRectangle r = doc.getPage(page).getAnnotations().get(0).getRectangle();
			BufferedImage img = new PDFRenderer(doc).renderImage(page);
			int lines = 0;
			boolean dark = false;
			// PDF y grows upward and image y downward, so the widget's top edge is at image height
			// minus upperRightY. Rendering at the default scale gives one pixel per point, so PDF
			// coordinates serve directly as pixel indices.
			for (int y = img.getHeight() - (int) r.getUpperRightY(); y < img.getHeight() - r.getLowerLeftY(); y++) {
				boolean row = false;
				for (int x = (int) r.getLowerLeftX(); x < r.getUpperRightX(); x++)
					row |= (img.getRGB(x, y) & 0xFF) < 128;
				// A line is counted only on a light-to-dark change, so the rows light, dark, dark,
				// light, dark give 2.
				lines += row && !dark ? 1 : 0;
				dark = row;
			}
			return lines;
		}
	}

	/**
	 * Signs once more (by certificate or by selector, visible when width is not 0, multisignature
	 * when already signed) and checks that the result is the given PDF with an incremental update
	 * holding one more signature.
	 */
	static byte[] sign(byte[] pdf, DisigonSigner signer, boolean byCert, int page, float width, String subFilter,
			byte[] image) throws Exception {
		PAdESGenerator gen = new PAdESGenerator();
		// before is taken as the number of signatures already present, and both the stream and the
		// byte-array load are exercised.
		int before = byCert ? gen.load(new ByteArrayInputStream(pdf)) : gen.load(pdf);
		gen.init(page, 0.1f, 0.1f, width, 0.1f, "message", "reason", "name", "location", null, subFilter, image);
		SimpleCertSelector selector = new SimpleCertSelector(true);
		boolean multi = before > 0;
		// subFilter is compared with == to CADES, so callers must pass the constant itself, not an
		// equal string built elsewhere.
		byte[] signed = byCert ? gen.signPDF(signer, signer.getSigningCertificate(selector), subFilter == CADES, multi, null)
				: gen.signPDF(signer, selector, subFilter == CADES, multi, null);
		// An incremental update only appends, so the first pdf.length bytes of the result must
		// equal the input.
		assertArrayEquals(pdf, Arrays.copyOf(signed, pdf.length));
		assertEquals(before + 1, new PAdESDocument().load(signed));
		return signed;
	}

	static void assertVerified(PAdESVerifier verifier, String... subFilters) throws Exception {
		assertEquals(subFilters.length, verifier.getNumberOfSignatures());
		for (int i = 0; i < subFilters.length; i++) {
			assertEquals(subFilters[i], verifier.getSubFilter(i));
			int flags = verifier.getSignature(i).verify();
			// The signed-attribute SC bit must be set exactly for CAdES signatures and clear for
			// detached ones.
			assertEquals(FLAGS, flags & FLAGS);
			assertEquals(subFilters[i] == CADES, (flags & P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_SC) != 0);
		}
	}

	@Test
	public void signsVisibleAndInvisible() throws Exception {
		byte[] pdf = pdf(2);
		// A visible, half-width signature on page index 1, chosen by selector and made with the
		// P11Signer.
		byte[] once = sign(pdf, p11Signer, false, 1, 0.5f, DETACHED, image());
		// message, name, location and reason are all drawn inside the box
		assertEquals(4, textLines(once, 1));
		// An invisible CAdES signature, chosen by certificate; it is a multisignature because the
		// PDF is already signed.
		byte[] twice = sign(once, p12Signer, true, 0, 0, CADES, null);
		PAdESVerifier verifier = new PAdESVerifier();
		assertEquals(2, verifier.load(twice));
		assertVerified(verifier, DETACHED, CADES);
		// Signatures come back in signing order: index 0 is the P11Signer's and index 1 the
		// P12Signer's.
		assertEquals("CN=signer", verifier.getSignature(0).getCertificates().get(0).getSubjectX500Principal().getName());
		assertEquals("CN=cn", verifier.getSignature(1).getCertificates().get(0).getSubjectX500Principal().getName());
		verifier.close();
	}

	@Test
	public void unsignedFieldAndFailures() throws Exception {
		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		// A one-page PDF with one empty signature field whose widget sits on the page.
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDSignatureField field = new PDSignatureField(form);
			form.getFields().add(field);
			page.getAnnotations().add(field.getWidgets().get(0));
			doc.save(bouts);
		}
		// An unsigned signature field is not counted as a signature.
		assertEquals(0, new PAdESDocument().load(bouts.toByteArray()));
		PAdESGenerator gen = new PAdESGenerator();
		gen.load(bouts.toByteArray());
		SignerTest.assertError(SignatureException.ERROR_PDF_SIGNATURE_EXCEPTION,
				() -> gen.init(0, 0.1f, 0.1f, 0.5f, 0.1f, "m", "r", "n", "l", null, DETACHED, Arrays.copyOf(image(), 40)));
		// Zero width makes the signature invisible, so no image is needed.
		gen.init(0, 0, 0, 0, 0, "m", "r", "n", "l", null, DETACHED, null);
		SignerTest.assertError(SignatureException.ERROR_CERTIFICATE_NOT_FOUND,
				() -> gen.signPDF(p11Signer, new ByLabelCertSelector("nothing"), false, false, null));
		PAdESGenerator good = new PAdESGenerator();
		good.load(bouts.toByteArray());
		good.init(0, 0, 0, 0, 0, "m", "r", "n", "l", null, DETACHED, null);
		// The cast picks the CertSelector overload of signPDF for a null selector.
		byte[] signed = good.signPDF(p12Signer, (CertSelector) null, false, false, null);

		PAdESDocument document = new PAdESDocument();
		assertEquals(1, document.load(signed));
		assertEquals(DETACHED, document.getSubFilter(0));
		PAdESVerifier verifier = new PAdESVerifier();
		verifier.load(signed);
		assertEquals("n", verifier.getSignatureInfo(0).get(0).name);
		verifier.close();
	}

	@Test
	public void readsSignatures() throws Exception {
		// Both signatures come from the P12Signer: first a visible detached one by selector, then
		// an invisible CAdES one by certificate.
		byte[] signed = sign(sign(pdf(1), p12Signer, false, 0, 0.5f, DETACHED, null), p12Signer, true, 0, 0, CADES, null);

		PAdESDocument document = new PAdESDocument();
		assertEquals(2, document.load(signed));
		assertEquals(2, document.getNumberOfSignatures());
		assertEquals(CADES, document.getSubFilter(1));
		assertEquals(1, document.getSignature(0).getSignersCount());

		PAdESVerifier verifier = new PAdESVerifier();
		verifier.load(signed);
		assertVerified(verifier, DETACHED, CADES);
		List<PAdESVerifier.PDFSignatureInfo> infos = verifier.getSignatureInfo(0);
		assertEquals(2, infos.size());
		assertEquals("name", infos.get(0).name);
		assertEquals("location", infos.get(0).location);
		assertEquals("reason", infos.get(0).reason);
		// The widget was placed on page index 0, so pageIndex counts pages from 1.
		assertEquals(1, infos.get(0).pageIndex);
		// 306 is half the 612-point width of a default Letter page, matching the width 0.5f given
		// to init.
		assertEquals(306, infos.get(0).rect.getWidth(), 1);
		assertEquals(0, infos.get(1).rect.getWidth(), 0);
		verifier.close();

		// the bytes of a loaded document are its own, so the signed byte ranges still hold
		verifier = new PAdESVerifier();
		assertEquals(2, verifier.load(PDDocument.load(signed)));
		assertVerified(verifier, DETACHED, CADES);
		verifier.close();

		// a byte of the header's binary comment lies in both signed ranges
		signed[10] ^= 1;
		verifier = new PAdESVerifier();
		verifier.load(signed);
		// Both signatures cover the flipped byte, so neither may still show both FLAGS bits.
		for (int i = 0; i < 2; i++)
			assertNotEquals(FLAGS, verifier.getSignature(i).verify() & FLAGS);
		verifier.close();
	}
}
