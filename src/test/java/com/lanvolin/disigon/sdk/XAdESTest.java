/*
 * Signs an XML document with xades4j through DisigonKeyingProvider, once with a token signature
 * engine and once with a PKCS#12 one. Each result is verified with the test CA as the trust
 * anchor. Each engine then signs raw bytes through DisigonProvider's SHA1withRSA, and the plain
 * JCA checks them. setUp builds both signers once, and tearDown closes and finalizes the token
 * signer.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvolin.disigon.sdk.provider.DisigonKeyingProvider;
import com.lanvolin.disigon.sdk.provider.DisigonPrivateKey;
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
 * XAdES-BES signatures made by xades4j through DisigonKeyingProvider, over a SoftHSM2 token
 * and over a PKCS#12 file.
 */
public class XAdESTest {

	static final String XML = "<invoice number=\"7\"><amount currency=\"EUR\">10.50</amount></invoice>";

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
		// An in-memory PKCS12 keystore that holds only the test CA serves as the trust anchor for
		// PKIX validation.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", TestPki.CA);
		XadesVerificationProfile verification = new XadesVerificationProfile(new PKIXCertificateValidationProvider(trust, false));
		for (SignatureEngine engine : new SignatureEngine[] { p11Signer.getSignatureEngine(new SimpleCertSelector(true)),
				p12Signer.getSignatureEngine((CertSelector) null) }) {
			// Parsed from the engine's raw DER so it can be compared with the certificate the
			// verifier reports.
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(engine.getRawCertificate()));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets the XMLDSig Signature element be found by namespace after
			// signing.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8")));
			// Enveloped puts the Signature element inside the document element it signs.
			new Enveloped(new XadesBesSigningProfile(new DisigonKeyingProvider(engine)).newSigner())
					.sign(doc.getDocumentElement());
			Element sig = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
			XAdESVerificationResult result = verification.newVerifier().verify(sig, null);
			// Both engines must produce rsa-sha256 signatures that validate to their own
			// certificate.
			assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", result.getSignatureAlgorithmUri());
			assertEquals(cert, result.getValidationCertificate());

			// SHA1withRSA through the provider verifies with the certificate's public key
			Signature sha1 = Signature.getInstance("SHA1withRSA", DisigonProvider.NAME);
			// DisigonPrivateKey wraps the engine, so the JCA Signature routes signing to the token
			// or PKCS#12 key behind it.
			sha1.initSign(new DisigonPrivateKey(engine));
			sha1.update(XML.getBytes("UTF-8"));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(cert.getPublicKey());
			verifier.update(XML.getBytes("UTF-8"));
			assertTrue(verifier.verify(sha1.sign()));
			// the same instance signs again over the new data only
			sha1.update(XML.getBytes("UTF-8"));
			verifier.update(XML.getBytes("UTF-8"));
			assertTrue(verifier.verify(sha1.sign()));
		}
	}
}
