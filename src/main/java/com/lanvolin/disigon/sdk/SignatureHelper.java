package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Security;
import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.ess.ESSCertID;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificate;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcDigestCalculatorProvider;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.Store;

/**
 * Verification of one CMS signer, its certificate and its time-stamp token. A null date means now.
 */
class SignatureHelper {

	static {
		if (Security.getProvider("SC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * The signer's certificate from the store, or null when it is not there.
	 */
	static X509CertificateHolder getCertificate(SignerInformation si, Store certs) {
		Collection matches = certs.getMatches(si.getSID());
		if (matches.isEmpty())
			return null;
		return (X509CertificateHolder) matches.iterator().next();
	}

	/**
	 * Returns the P7MDocument VERIFIED_* flags that hold for the signer; 0 when its certificate is
	 * not in the store. VERIFIED_SIGNATURE covers the signature value and the content digest only,
	 * the certificate's validity is the separate VERIFIED_CERT_VALIDITY. VERIFIED_CERTIFICATE_CHAIN
	 * needs at least one issuer in CACertStore and every link's signature to verify. VERIFIED_CRL
	 * needs the issuer in CACertStore; revocations dated after the date are ignored.
	 */
	static int verify(SignerInformation si, Store certs, Date date)
			throws CertificateException, IOException, OperatorCreationException {
		if (date == null)
			date = new Date();
		X509CertificateHolder holder = getCertificate(si, certs);
		if (holder == null)
			return 0;
		X509Certificate cert = new JcaX509CertificateConverter().setProvider("SC").getCertificate(holder);
		int result = 0;

		// Built from the public key, so the certificate's validity at signing time is not checked
		// here.
		try {
			if (si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(cert.getPublicKey())))
				result |= P7MDocument.VERIFIED_SIGNATURE;
		} catch (CMSException e) {
			// signature or content digest mismatch
		}

		AttributeTable signedAttrs = si.getSignedAttributes();
		if (signedAttrs != null) {
			if (signedAttrs.get(CMSAttributes.contentType) != null)
				result |= P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_CT;

			Attribute md = signedAttrs.get(CMSAttributes.messageDigest);
			try {
				// The content digest is known only once verify has computed it.
				if (md != null && Arrays.areEqual(ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets(),
						si.getContentDigest()))
					result |= P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_MD;
			} catch (IllegalStateException e) {
			}

			if (signingCertificateMatches(signedAttrs, holder.getEncoded()))
				result |= P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_SC;
		}

		try {
			cert.checkValidity(date);
			result |= P7MDocument.VERIFIED_CERT_VALIDITY;
		} catch (CertificateException e) {
		}

		if (NISTObjectIdentifiers.id_sha256.getId().equals(si.getDigestAlgOID()))
			result |= P7MDocument.VERIFIED_SHA256;

		ASN1ObjectIdentifier certSigAlg = holder.getSignatureAlgorithm().getAlgorithm();
		if (PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(certSigAlg)
				|| X9ObjectIdentifiers.ecdsa_with_SHA256.equals(certSigAlg))
			result |= P7MDocument.VERIFIED_CERT_SHA256;

		if (CertHelper.isQualified(holder.getEncoded()))
			result |= P7MDocument.VERIFIED_CERT_QUALIFIED;

		if (verifyChain(cert))
			result |= P7MDocument.VERIFIED_CERTIFICATE_CHAIN;

		result |= verifyCRL(holder, cert, date);

		return result;
	}

	/**
	 * True when a signing-certificate (v1, SHA-1) or signing-certificate-v2 attribute is present
	 * and its first certificate hash equals the hash of the given certificate.
	 */
	private static boolean signingCertificateMatches(AttributeTable signedAttrs, byte[] certDER) {
		try {
			Attribute scv2 = signedAttrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			if (scv2 != null) {
				ESSCertIDv2 certId = SigningCertificateV2.getInstance(scv2.getAttrValues().getObjectAt(0)).getCerts()[0];
				return Arrays.areEqual(certId.getCertHash(), digest(certId.getHashAlgorithm(), certDER));
			}
			Attribute scv1 = signedAttrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
			if (scv1 != null) {
				ESSCertID certId = SigningCertificate.getInstance(scv1.getAttrValues().getObjectAt(0)).getCerts()[0];
				return Arrays.areEqual(certId.getCertHash(), digest(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), certDER));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Walks the issuers found in CACertStore, verifying each link, until the lookup returns null
	 * (a self-signed root or a CA whose issuer is not stored).
	 */
	private static boolean verifyChain(X509Certificate cert) {
		CACertStore caStore = CACertStore.getInstance();
		X509Certificate current = cert;
		X509CertificateObject issuer = caStore.getIssuerCertificate(current);
		if (issuer == null)
			return false;
		while (issuer != null) {
			try {
				current.verify(issuer.getPublicKey());
			} catch (Exception e) {
				return false;
			}
			current = issuer;
			issuer = caStore.getIssuerCertificate(current);
		}
		return true;
	}

	/**
	 * Loads the CRL from the first URI of the certificate's CRL distribution points; no
	 * distribution point or a failed load gives no CRL flags.
	 */
	private static int verifyCRL(X509CertificateHolder holder, X509Certificate cert, Date date) {
		Extension ext = holder.getExtension(Extension.cRLDistributionPoints);
		if (ext == null)
			return 0;
		String url = null;
		for (DistributionPoint dp : CRLDistPoint.getInstance(ext.getParsedValue()).getDistributionPoints()) {
			DistributionPointName dpn = dp.getDistributionPoint();
			if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME)
				continue;
			for (GeneralName name : GeneralNames.getInstance(dpn.getName()).getNames()) {
				if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
					url = DERIA5String.getInstance(name.getName()).getString();
					break;
				}
			}
			if (url != null)
				break;
		}
		if (url == null)
			return 0;

		X509CRL crl;
		try (InputStream in = new URL(url).openStream()) {
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		int result = P7MDocument.VERIFIED_CRL_LOADED;

		// Without the issuer in CACertStore the CRL's signature cannot be checked.
		X509CertificateObject issuer = CACertStore.getInstance().getIssuerCertificate(cert);
		if (issuer != null) {
			try {
				crl.verify(issuer.getPublicKey());
				result |= P7MDocument.VERIFIED_CRL;
			} catch (Exception e) {
			}
		}

		X509CRLEntry entry = crl.getRevokedCertificate(cert.getSerialNumber());
		if (entry != null && !entry.getRevocationDate().after(date)) {
			if (entry.getRevocationReason() == CRLReason.CERTIFICATE_HOLD)
				result |= P7MDocument.VERIFIED_CRL_SUSPENDED;
			else
				result |= P7MDocument.VERIFIED_CRL_REVOKED;
		}
		return result;
	}

	static boolean hasTimeStampToken(SignerInformation si) {
		AttributeTable unsignedAttrs = si.getUnsignedAttributes();
		return unsignedAttrs != null
				&& unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null;
	}

	/**
	 * The signature time-stamp token of the signer, or null when it has none.
	 */
	static TimeStampToken getTimeStampToken(SignerInformation si) throws TSPException, IOException {
		if (!hasTimeStampToken(si))
			return null;
		ASN1Encodable token = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
				.getAttrValues().getObjectAt(0);
		return new TimeStampToken(ContentInfo.getInstance(token));
	}

	/**
	 * Returns 0 when the token's imprint is not the hash of the signature value, or the TSA
	 * certificate (found by the token's signer id) is not in the store. Otherwise
	 * P7MDocument.VERIFIED_SIGNATURE is set when the token validates with the TSA certificate,
	 * and P7MDocument.VERIFIED_CERT_VALIDITY when that certificate is valid at the date.
	 */
	static int verifyTimeStampToken(SignerInformation si, Store certs, Date date)
			throws TSPException, IOException, OperatorCreationException, CertificateException {
		TimeStampToken tst = getTimeStampToken(si);
		byte[] imprint = tst.getTimeStampInfo().getMessageImprintDigest();
		if (!Arrays.areEqual(imprint, digest(tst.getTimeStampInfo().getHashAlgorithm(), si.getSignature())))
			return 0;
		Collection matches = certs.getMatches(tst.getSID());
		if (matches.isEmpty())
			return 0;
		X509CertificateHolder tsaCert = (X509CertificateHolder) matches.iterator().next();

		int result = 0;
		try {
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(tsaCert));
			result |= P7MDocument.VERIFIED_SIGNATURE;
		} catch (TSPException e) {
		}
		if (tsaCert.isValidOn(date))
			result |= P7MDocument.VERIFIED_CERT_VALIDITY;
		return result;
	}

	static byte[] digest(AlgorithmIdentifier algorithm, byte[] data)
			throws OperatorCreationException, IOException {
		DigestCalculator calculator = new BcDigestCalculatorProvider().get(algorithm);
		OutputStream out = calculator.getOutputStream();
		out.write(data);
		out.close();
		return calculator.getDigest();
	}
}
