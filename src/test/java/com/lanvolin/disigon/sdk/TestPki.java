package com.lanvolin.disigon.sdk;

import com.selvoria.p11.CKA;
import com.selvoria.p11.CKM;
import com.selvoria.p11.Certificate;
import com.selvoria.p11.Key;
import com.selvoria.p11.Mechanism;
import com.selvoria.p11.P11;
import com.selvoria.p11.P11Object;
import com.selvoria.p11.P11Session;
import com.selvoria.p11.RSAPublicKey;
import com.selvoria.p11.SessionInfo;
import com.selvoria.p11.Slot;
import com.selvoria.p11.SoftHsm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CRLConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a software CA, the certificates it issues, CRLs, PKCS#12 files and SoftHSM2 tokens
 * holding a signing key with its certificate. Its main makes the token of the README's example.
 */
public class TestPki {

	public static final String P12_PASSWORD = "p12 password";
	static final long DAY = 86400000L;
	static final KeyPair CA_KEYS = rsa();
	static final X509Certificate CA;

	static {
		Security.addProvider(new BouncyCastleProvider());
		try {
			JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
			X500Name name = new X500Name("CN=Test CA");
			X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
					new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY), name,
					CA_KEYS.getPublic());
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(CA_KEYS.getPublic()));
			CA = sign(builder);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static KeyPair rsa() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())));
	}

	/**
	 * A certificate the CA issues for key, valid from fromDays to toDays around now, with the given
	 * key usage bits, the QcCompliance statement when qualified, and a CRL distribution point when
	 * crlUrl is set.
	 */
	public static X509Certificate issue(PublicKey key, String cn, int usage, boolean qualified, String crlUrl,
			int fromDays, int toDays) throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() + fromDays * DAY), new Date(System.currentTimeMillis() + toDays * DAY),
				new X500Name("CN=" + cn), key);
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(CA));
		if (qualified)
			builder.addExtension(Extension.qCStatements, false,
					new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			builder.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		return sign(builder);
	}

	/**
	 * Writes a CRL of the CA listing the certificate with the reason (none when cert is null) and
	 * returns its file: URL.
	 */
	public static String crl(File file, X509Certificate cert, int reason) throws Exception {
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date());
		if (cert != null)
			builder.addCRLEntry(cert.getSerialNumber(), new Date(System.currentTimeMillis() - DAY), reason);
		byte[] der = new JcaX509CRLConverter().getCRL(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate()))).getEncoded();
		try (FileOutputStream outs = new FileOutputStream(file)) {
			outs.write(der);
		}
		return file.toURI().toString();
	}

	/**
	 * A PKCS#12 file holding a new key and the certificate issued for it.
	 */
	public static byte[] pkcs12(String cn, int usage, boolean qualified) throws Exception {
		KeyPair keys = rsa();
		X509Certificate cert = issue(keys.getPublic(), cn, usage, qualified, null, -1, 365);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("signer", keys.getPrivate(), P12_PASSWORD.toCharArray(), new X509Certificate[] { cert, CA });
		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		store.store(bouts, P12_PASSWORD.toCharArray());
		return bouts.toByteArray();
	}

	/**
	 * Initializes a token and puts a signing key with its certificate on it; returns the certificate.
	 */
	public static X509Certificate makeToken(P11 p11, String label, int usage, boolean qualified, String crlUrl)
			throws Exception {
		Slot slot = SoftHsm.initToken(p11, label);
		P11Session session = slot.getToken().openSession(SessionInfo.CKF_SERIAL_SESSION | SessionInfo.CKF_RW_SESSION);
		session.login(P11Session.CKU_USER, SoftHsm.USER_PIN);
		X509Certificate cert = addKey(session, new byte[] { 1 }, "signer", usage, qualified, crlUrl);
		session.close();
		return cert;
	}

	/**
	 * Generates a token key pair and stores the certificate issued for it, both with the given
	 * CKA_ID; the certificate gets the label.
	 */
	public static X509Certificate addKey(P11Session session, byte[] id, String label, int usage, boolean qualified,
			String crlUrl) throws Exception {
		Key[] keys = session.generateKeyPair(new Mechanism(CKM.CKM_RSA_PKCS_KEY_PAIR_GEN),
				SoftHsm.template(CKA.CKA_TOKEN, true, CKA.CKA_MODULUS_BITS, 2048, CKA.CKA_VERIFY, true, CKA.CKA_ID, id),
				SoftHsm.template(CKA.CKA_TOKEN, true, CKA.CKA_PRIVATE, true, CKA.CKA_SIGN, true, CKA.CKA_ID, id));
		RSAPublicKey pub = (RSAPublicKey) keys[0];
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, pub.getModulus()), new BigInteger(1, pub.getPublicExponent())));
		X509Certificate cert = issue(publicKey, label, usage, qualified, crlUrl, -1, 365);
		session.getObjects().create(SoftHsm.template(CKA.CKA_CLASS, P11Object.CKO_CERTIFICATE, CKA.CKA_CERTIFICATE_TYPE,
				Certificate.CKC_X_509, CKA.CKA_TOKEN, true, CKA.CKA_ID, id, CKA.CKA_LABEL, label, CKA.CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded(),
				CKA.CKA_VALUE, cert.getEncoded()));
		return cert;
	}

	/**
	 * A P11Signer logged in on a new token with a non repudiation key and certificate. Keep it in a
	 * static field: its finalize runs C_Finalize.
	 */
	public static P11Signer tokenSigner(String label) throws Exception {
		SoftHsm.reset();
		P11 p11 = new P11(SoftHsm.library());
		p11.initialize(true);
		makeToken(p11, label, KeyUsage.nonRepudiation, false, null);
		p11.finalize(null);
		P11Signer signer = new P11Signer(SoftHsm.library());
		signer.setSlot(0);
		signer.login(SoftHsm.USER_PIN);
		return signer;
	}

	/**
	 * A P12Signer logged in on a new PKCS#12 file with a non repudiation certificate.
	 */
	public static P12Signer p12Signer(String cn) throws Exception {
		P12Signer signer = new P12Signer(new ByteArrayInputStream(pkcs12(cn, KeyUsage.nonRepudiation, false)));
		signer.login(P12_PASSWORD);
		return signer;
	}

	/**
	 * Makes the token of the README's example: user PIN 12345678, a non repudiation certificate.
	 */
	public static void main(String[] args) throws Exception {
		SoftHsm.reset();
		P11 p11 = new P11(args.length > 0 ? args[0] : SoftHsm.library());
		p11.initialize(true);
		System.out.println("token made for " + makeToken(p11, "example", KeyUsage.nonRepudiation, false, null)
				.getSubjectX500Principal());
		p11.finalize(null);
	}
}
