/*
 * Exercises the signing SDK end to end. setUp builds a SoftHSM2 token with two keys whose
 * certificates come from TestPki's CA, and it also builds a PKCS#12 signer. Each test signs with
 * these shared signers and checks the P7MDocument verify flags. The signing certificate carries a
 * CRL distribution point that names a file verifyFlags rewrites, so verification results follow
 * that file's current content. The static signers and the CACertStore singleton are shared, so
 * each test that needs the CA trusted adds it itself.
 */
package com.lanvolin.disigon.sdk;

import static com.lanvolin.disigon.sdk.P7MDocument.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvoria.p11.P11;
import com.selvoria.p11.P11Exception;
import com.selvoria.p11.P11Session;
import com.selvoria.p11.SessionInfo;
import com.selvoria.p11.SoftHsm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRLReason;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.util.encoders.Base64;

/**
 * Signing with a SoftHSM2 token and a PKCS#12 file, reading and verifying P7M, the CA store, the
 * certificate helpers, multiple signers and countersignatures.
 */
public class SignerTest {

	static final byte[] DATA = "some text to sign".getBytes();
	/**
	 * Flags each valid SHA-256 signature here is expected to set; tests mask verify() results with
	 * it, so flags that depend on the certificate, such as CRL or chain checks, don't alter the
	 * comparison.
	 */
	static final int BASE = VERIFIED_SIGNATURE | VERIFIED_SIGNED_ATTRIBUTE_CT | VERIFIED_SIGNED_ATTRIBUTE_MD
			| VERIFIED_SHA256 | VERIFIED_CERT_SHA256 | VERIFIED_CERT_VALIDITY;

	/**
	 * Certificates of the token's two keys: signing is non repudiation, qualified and carries the
	 * CRL URL; auth has digital signature, key encipherment and decipher only, and is neither
	 * qualified nor linked to a CRL.
	 */
	static X509Certificate signing, auth;
	/**
	 * CRL file whose URL is built into signing, so rewriting it changes what later verify calls
	 * load.
	 */
	static File crl;
	static P11Signer signer;
	static P12Signer p12Signer;

	@BeforeClass
	public static void setUp() throws Exception {
		// The CRL must exist before the token is made, because its URL goes into the signing
		// certificate; it starts with no revoked entries.
		crl = new File("target/sdk.crl");
		String crlUrl = TestPki.crl(crl, null, 0);
		SoftHsm.reset();
		P11 p11 = new P11(SoftHsm.library());
		p11.initialize(true);
		signing = TestPki.makeToken(p11, "sdk", KeyUsage.nonRepudiation, true, crlUrl);
		// A second session on the same token adds the auth key with CKA_ID 2, next to the key
		// makeToken stored with CKA_ID 1 and label signer.
		P11Session session = p11.getActiveSlots().get(0).getToken().openSession(SessionInfo.CKF_SERIAL_SESSION | SessionInfo.CKF_RW_SESSION);
		session.login(P11Session.CKU_USER, SoftHsm.USER_PIN);
		auth = TestPki.addKey(session, new byte[] { 2 }, "auth", KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.decipherOnly, false, null);
		// The setup module handle is finalized before the P11Signer opens the same library for the
		// tests.
		p11.finalize(null);
		// Open, slot selection and login run in this order, and the signer stays logged in for
		// every test.
		signer = new P11Signer(SoftHsm.library());
		signer.open();
		signer.setSlot(0);
		signer.login(SoftHsm.USER_PIN);
		p12Signer = TestPki.p12Signer("p12 signer");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Logout, close and finalize undo setUp in reverse order.
		signer.logout();
		signer.close();
		signer.finalize();
	}

	/**
	 * Passes only when call throws a SignatureException with the given code; fail's AssertionError
	 * is an Error, so it escapes the Exception catch, while any other exception is wrapped into an
	 * AssertionError.
	 */
	static void assertError(long code, ThrowingRunnable call) {
		try {
			call.run();
			fail("no SignatureException");
		} catch (SignatureException e) {
			assertEquals(code, e.getErrorCode());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas can call the signer
	 * methods directly.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void exampleRuns() throws Exception {
		// Runs P11Signer's main in a separate JVM with the same classpath and the SoftHSM2 library
		// path, working in target.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), P11Signer.class.getName(), SoftHsm.library());
		Process process = builder.directory(new File("target")).redirectErrorStream(true).start();
		// Stderr is merged into stdout and read fully before waitFor, so the child can't block on
		// a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		// The example signs with the token's qualified key, so besides BASE it must report the SC
		// attribute, qualification and a loaded CRL, printed as a decimal int.
		int flags = BASE | VERIFIED_SIGNED_ATTRIBUTE_SC | VERIFIED_CERT_QUALIFIED | VERIFIED_CRL_LOADED;
		assertTrue(out, out.contains("verify simple " + flags + "\n") && out.contains("plaintext some text to sign"));
		// The example writes its P7M under this literal name inside its working directory target;
		// the file must open as the signed text.
		byte[] written = java.nio.file.Files.readAllBytes(new File("target/C:\\test.p7m").toPath());
		assertArrayEquals(DATA, P7MDocument.fromByteArray(written).getPlainText());
	}

	@Test
	public void signWithToken() throws Exception {
		assertTrue(signer.getSlotsCount(true) >= 1 && signer.getSlotsCount(false) >= signer.getSlotsCount(true));
		// In these tests the first flag true yields VERIFIED_SIGNED_ATTRIBUTE_SC, the second true
		// a detached document, and the third true adds a signer to the P7M passed as data.
		P7MDocument cades = signer.sign(DATA, new SimpleCertSelector(true), true, false, false);
		assertEquals(BASE | VERIFIED_SIGNED_ATTRIBUTE_SC, cades.verify() & (BASE | VERIFIED_SIGNED_ATTRIBUTE_SC));
		assertEquals(signing, cades.getSignerInfo(0).getSignerCertificate());
		// Signing by label with auth, detached and with the first flag false, so no SC attribute
		// is set.
		P7MDocument pkcs7 = signer.sign(DATA, new ByLabelCertSelector("auth"), false, true, false);
		assertTrue(pkcs7.isDetached());
		assertEquals(auth, pkcs7.getCertificates().get(0));
		assertEquals(0, pkcs7.verify() & VERIFIED_SIGNED_ATTRIBUTE_SC);
		// QualifiedCertSelector finds signing, the token's only certificate with the QcCompliance
		// statement.
		P7MDocument qualified = signer.sign(DATA, new QualifiedCertSelector(), false, false, false, null);
		assertEquals(signing, qualified.getCertificates().get(0));
		// by the certificate of the token's second key
		X509CertificateHolder holder = signer.getSigningCertificate(new ByLabelCertSelector("auth"));
		assertArrayEquals(auth.getEncoded(), holder.getEncoded());
		P7MDocument byCert = signer.sign(DATA, holder, true, false, false, null);
		assertEquals(BASE, byCert.verify() & BASE);

		// A label that matches no certificate fails with ERROR_CERTIFICATE_NOT_FOUND.
		assertError(SignatureException.ERROR_CERTIFICATE_NOT_FOUND, () -> signer.sign(DATA, new ByLabelCertSelector("nothing")));
		signer.logout();
		// login passes the PKCS#11 return code on as the SignatureException error code; the real
		// PIN is entered again at once because later tests share this signer.
		assertError(P11Exception.CKR_PIN_INCORRECT, () -> signer.login("wrong"));
		signer.login(SoftHsm.USER_PIN);
		P11Signer other = signer;
		// No slot has index 99 here, so setSlot rejects it.
		assertError(SignatureException.ERROR_INVALID_SLOT_INDEX, () -> other.setSlot(99));
	}

	@Test
	public void signWithPkcs12() throws Exception {
		// A null selector makes the P12Signer use the single key entry in its store; the cast
		// picks the CertSelector overload.
		P7MDocument doc = p12Signer.sign(DATA, (CertSelector) null, true, true, false, null);
		assertEquals("CN=p12 signer", p12Signer.getSigningCertificate(null).getSubject().toString());
		assertTrue(doc.isDetached());
		// A fresh PKCS#12 store opened with the wrong password fails with ERROR_WRONG_PIN.
		assertError(SignatureException.ERROR_WRONG_PIN, () -> new P12Signer(new ByteArrayInputStream(
				TestPki.pkcs12("other", KeyUsage.nonRepudiation, false))).login("wrong password"));
	}

	@Test
	public void readP7M() throws Exception {
		// Attached CMS without the SC attribute, the input for every encoding below.
		P7MDocument doc = p12Signer.sign(DATA, (CertSelector) null, false, false, false, null);
		byte[] der = doc.toDER();
		String base64 = Base64.toBase64String(der);
		// The same DER as PEM and as bare Base64; fromByteArray must detect each form, and
		// fromInputStream must read back what write produced.
		String pem = "-----BEGIN PKCS7-----\n" + base64 + "\n-----END PKCS7-----\n";
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		doc.write(written);
		for (P7MDocument read : new P7MDocument[] { P7MDocument.fromByteArray(der), P7MDocument.fromByteArray(pem.getBytes()),
				P7MDocument.fromByteArray(base64.getBytes()), P7MDocument.fromInputStream(new ByteArrayInputStream(written.toByteArray())) }) {
			assertEquals(1, read.getSignersCount());
			assertArrayEquals(DATA, read.getPlainText());
			assertFalse(read.isDetached());
			assertEquals("CN=p12 signer", read.getCertificates().get(0).getSubjectX500Principal().getName());
			assertEquals(read.getCertificates().get(0), read.getSignerInfo(0).getSignerCertificate());
			// The signing time must lie within ten minutes (600000 ms) of now.
			assertTrue(Math.abs(read.getSignerInfo(0).getSigningTime().getTime() - System.currentTimeMillis()) < 600000);
		}
		assertError(SignatureException.ERROR_INVALID_CMS, () -> P7MDocument.fromByteArray("no cms at all".getBytes()));
		// 0x30 3 starts a SEQUENCE that claims three content bytes but only one follows, so a
		// truncated stream also fails as invalid CMS.
		assertError(SignatureException.ERROR_INVALID_CMS, () -> P7MDocument.fromInputStream(new ByteArrayInputStream(new byte[] { 0x30, 3, 1 })));
	}

	@Test
	public void verifyFlags() throws Exception {
		// The CA goes into the shared store here too, so VERIFIED_CERTIFICATE_CHAIN is set
		// whatever order the tests run in.
		CACertStore.getInstance().addCertificate(TestPki.CA);
		// Detached signature with the SC attribute; the content is attached afterwards, so the
		// same signature can be checked against different contents.
		P7MDocument doc = signer.sign(DATA, new SimpleCertSelector(true), true, true, false, null);
		SignatureGeneratorEx attach = new SignatureGeneratorEx(doc);
		attach.setContent(DATA);
		P7MDocument attached = P7MDocument.fromByteArray(attach.toDER());
		// Full set for the qualified token certificate: base checks, SC, qualified, a chain to the
		// trusted CA, and a CRL loaded from the file with no entry for it.
		int all = BASE | VERIFIED_SIGNED_ATTRIBUTE_SC | VERIFIED_CERT_QUALIFIED | VERIFIED_CERTIFICATE_CHAIN | VERIFIED_CRL_LOADED | VERIFIED_CRL;
		assertEquals(all, attached.verify());
		assertEquals(all, attached.getSignerInfo(0).verify(new Date()));
		// 400 days ahead lies past the 365-day validity TestPki gives issued certificates, so only
		// VERIFIED_CERT_VALIDITY drops.
		assertEquals(all & ~VERIFIED_CERT_VALIDITY, attached.verify(0, new Date(System.currentTimeMillis() + 400 * TestPki.DAY)));
		attach.setContent("changed text".getBytes());
		int changed = P7MDocument.fromByteArray(attach.toDER()).verify();
		// The signature still covers the old digest, so attaching other text clears both the
		// signature and the message digest flags.
		assertEquals(0, changed & (VERIFIED_SIGNATURE | VERIFIED_SIGNED_ATTRIBUTE_MD));

		// Rewriting the CRL file with signing's serial changes the next verify: key compromise
		// adds REVOKED, certificate hold adds SUSPENDED, and the other flags stay.
		TestPki.crl(crl, signing, CRLReason.KEY_COMPROMISE.ordinal());
		assertEquals(all | VERIFIED_CRL_REVOKED, attached.verify());
		TestPki.crl(crl, signing, CRLReason.CERTIFICATE_HOLD.ordinal());
		assertEquals(all | VERIFIED_CRL_SUSPENDED, attached.verify());
		// The empty CRL is restored for the other tests.
		TestPki.crl(crl, null, 0);
		P7MDocument noChain = p12Signer.sign(DATA, (CertSelector) null, false, false, false, null);
		// The PKCS#12 certificate has no CRL URL and is not qualified, and this call asks for no
		// SC attribute, so only the chain flag joins BASE.
		assertEquals(BASE | VERIFIED_CERTIFICATE_CHAIN, noChain.verify());
	}

	@Test
	public void caStore() throws Exception {
		CACertStore store = CACertStore.getInstance();
		store.addCertificate(TestPki.CA);
		store.addCertificate(signing);
		// The count is taken after both additions, whether or not earlier tests already stored
		// these certificates.
		int count = store.getCertificateCount();
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		store.save(saved);
		// Reading back what save wrote must leave the count unchanged.
		store.read(new ByteArrayInputStream(saved.toByteArray()));
		assertEquals(count, store.getCertificateCount());
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(other)) {
			// A serialized ArrayList gives a valid object stream that holds no certificates.
			oos.writeObject(new java.util.ArrayList<String>());
		}
		try {
			store.read(new ByteArrayInputStream(other.toByteArray()));
			fail("read a stream of other classes");
		} catch (InvalidClassException e) {
			// The rejected read must leave the store's previous content in place.
			assertEquals(count, store.getCertificateCount());
		}
	}

	@Test
	public void certificateHelpers() throws Exception {
		// Key usage bits come back as readable names; auth's three bits appear in bit-number
		// order.
		assertEquals(Arrays.asList("Non Repudiation"), CertHelper.getKeyUsage(signing.getEncoded()));
		assertEquals(Arrays.asList("Digital Signature", "Key Encipherment", "Decipher Only"), CertHelper.getKeyUsage(auth.getEncoded()));
		// Non repudiation counts as for signature, digital signature with key encipherment as for
		// authentication, and neither certificate counts for both.
		assertTrue(CertHelper.isForSignature(signing.getEncoded()) && !CertHelper.isForSignature(auth.getEncoded()));
		assertTrue(CertHelper.isForAuthentication(auth.getEncoded()) && !CertHelper.isForAuthentication(signing.getEncoded()));
		// Qualified follows the QcCompliance statement TestPki adds on request, which only signing
		// has.
		assertTrue(CertHelper.isQualified(signing.getEncoded()) && QualifiedCertSelector.isQualified(signing.getEncoded()));
		assertFalse(CertHelper.isQualified(auth.getEncoded()) || QualifiedCertSelector.isQualified(auth.getEncoded()));
	}

	@Test
	public void multiSignature() throws Exception {
		// The first call makes an attached P7M; the next two pass the previous DER as data with
		// the last flag true, adding the PKCS#12 key and then auth as further signers over the
		// same content.
		P7MDocument doc = signer.sign(DATA, new SimpleCertSelector(true), true, false, false);
		doc = p12Signer.sign(doc.toDER(), (CertSelector) null, true, false, true, null);
		doc = signer.sign(doc.toDER(), new ByLabelCertSelector("auth"), false, false, true);
		assertEquals(3, doc.getSignersCount());
		assertArrayEquals(DATA, doc.getPlainText());
		for (int i = 0; i < 3; i++) {
			// Each signer alone must meet BASE.
			assertEquals(BASE, doc.verify(i, null) & BASE);
			assertNotNull(doc.getSignerInfo(i).getSignerCertificate());
		}
		assertTrue(doc.getCertificates().containsAll(Arrays.asList(signing, auth)));
		// a flag of the document holds for every signer: only the first is qualified, the last has no SC
		assertEquals(BASE, doc.verify() & (BASE | VERIFIED_SIGNED_ATTRIBUTE_SC | VERIFIED_CERT_QUALIFIED));
	}

	@Test
	public void counterSignature() throws Exception {
		P7MDocument doc = p12Signer.sign(DATA, (CertSelector) null, true, false, false, null);
		// The PKCS#12 signature gets a countersignature from the token's signing key, chosen
		// through its X509CertificateHolder.
		doc = signer.countersign(doc, doc.getSignerInfo(0), signer.getSigningCertificate(new ByLabelCertSelector("signer")), true, false, null);
		SignerInfo counter = doc.getSignerInfo(0).getCounterSignature(0);
		// The countersignature is itself countersigned by auth, giving three nested SignerInfos.
		doc = signer.countersign(doc, counter, new ByLabelCertSelector("auth"), false, false, null);
		SignerInfo main = doc.getSignerInfo(0);
		assertEquals(1, main.getCounterSignaturesCount());
		counter = main.getCounterSignature(0);
		assertEquals(signing, counter.getSignerCertificate());
		assertEquals(1, counter.getCounterSignaturesCount());
		assertEquals(auth, counter.getCounterSignature(0).getSignerCertificate());
		for (SignerInfo si : new SignerInfo[] { main, counter, counter.getCounterSignature(0) })
			assertEquals(VERIFIED_SIGNATURE, si.verify() & VERIFIED_SIGNATURE);
		P7MDocument unrelated = p12Signer.sign(DATA, (CertSelector) null, false, false, false, null);
		// A SignerInfo from a different document is not found in doc, so countersign returns null.
		assertNull(signer.countersign(doc, unrelated.getSignerInfo(0), new SimpleCertSelector(true), false, false, null));
	}
}
