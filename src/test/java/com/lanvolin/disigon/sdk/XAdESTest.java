package com.lanvolin.disigon.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanvolin.disigon.sdk.provider.DisigonKeyingProvider;
import com.lanvolin.disigon.sdk.provider.DisigonProvider;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.production.Enveloped;
import xades4j.production.XadesBesSigningProfile;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;

/**
 * S14: XAdES-BES signatures made by xades4j through DisigonKeyingProvider, over a SoftHSM2 token
 * and over a PKCS#12 file.
 */
public class XAdESTest {

	static final String[] XML = { "<invoice number=\"7\"><amount currency=\"EUR\">10.50</amount></invoice>",
			"<d:doc xmlns:d=\"urn:test\"><d:item>one</d:item><d:item>two</d:item></d:doc>" };

	/** Static, so that its finalize never runs C_Finalize during another test. */
	static P11Signer p11Signer;
	static P12Signer p12Signer;

	@BeforeClass
	public static void setUp() throws Exception {
		p11Signer = TestPki.tokenSigner("xades");
		p12Signer = TestPki.p12Signer("cn");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		p11Signer.close();
		p11Signer.finalize();
	}

	@Test
	public void signsXmlWithTokenAndP12() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", TestPki.CA);
		XadesVerificationProfile verification = new XadesVerificationProfile(new PKIXCertificateValidationProvider(trust, false));
		for (SignatureEngine engine : new SignatureEngine[] { p11Signer.getSignatureEngine(new SimpleCertSelector(true)),
				p12Signer.getSignatureEngine((CertSelector) null) }) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(engine.getRawCertificate()));
			for (String xml : XML) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
				new Enveloped(new XadesBesSigningProfile(new DisigonKeyingProvider(engine)).newSigner())
						.sign(doc.getDocumentElement());
				Element sig = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
				XAdESVerificationResult result = verification.newVerifier().verify(sig, null);
				assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", result.getSignatureAlgorithmUri());
				assertEquals(cert, result.getValidationCertificate());
			}
		}
	}

	/**
	 * Once DisigonProvider is installed, an ordinary key still signs and verifies with its own provider,
	 * also when the provider is asked for before init, as xmlsec does (DisigonSignature cannot verify).
	 */
	@Test
	public void otherKeysKeepTheirProviders() throws Exception {
		new DisigonKeyingProvider(null);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(TestPki.CA_KEYS.getPrivate());
		signer.update(XML[0].getBytes("UTF-8"));
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		assertNotEquals(DisigonProvider.NAME, verifier.getProvider().getName());
		verifier.initVerify(TestPki.CA_KEYS.getPublic());
		verifier.update(XML[0].getBytes("UTF-8"));
		assertTrue(verifier.verify(signature));
		assertNotEquals(DisigonProvider.NAME, signer.getProvider().getName());
	}
}
