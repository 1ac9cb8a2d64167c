package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import com.lanvolin.disigon.sdk.provider.DisigonPrivateKey;
import com.lanvolin.disigon.sdk.provider.DisigonProvider;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignatureEncryptionAlgorithmFinder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.SignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.RuntimeOperatorException;
import org.spongycastle.operator.bc.BcDigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.tsp.TSPException;

/**
 * Builds CMS SignedData (SHA-256 with RSA) whose private-key step is done by a SignatureEngine.
 */
class SignatureGenerator {

	private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);

	/**
	 * Signs data with signed attributes contentType, signingTime (UTCTime), messageDigest and, for
	 * CAdES, signing-certificate-v2. With multisignature, data is an attached P7M: its content is
	 * signed and the new signer is added to it. With a TSA client, the new signer gets a
	 * time-stamp token over its signature value.
	 */
	public ContentInfo sign(byte[] data, SignatureEngine engine, boolean cades, boolean detached,
			boolean multisignature, TSAClient tsaClient) throws SignatureException, IOException, TSPException {
		return sign(data, engine, cades, detached, multisignature, tsaClient, false);
	}

	/**
	 * Signs another signer's signature value as a countersignature: as sign, without the
	 * contentType attribute, which a countersignature must not carry (RFC 5652, 11.1).
	 */
	ContentInfo countersign(byte[] signatureValue, SignatureEngine engine, boolean cades, boolean detached,
			TSAClient tsaClient) throws SignatureException, IOException, TSPException {
		return sign(signatureValue, engine, cades, detached, false, tsaClient, true);
	}

	private ContentInfo sign(byte[] data, SignatureEngine engine, boolean cades, boolean detached,
			boolean multisignature, TSAClient tsaClient, final boolean counterSignature)
			throws SignatureException, IOException, TSPException {
		// Asked first: the engine selects the certificate and its key here.
		Certificate certificate = engine.getCertificate();
		X509CertificateHolder certHolder = new X509CertificateHolder(certificate);

		P7MDocument p7m = null;
		byte[] content = data;
		if (multisignature) {
			p7m = P7MDocument.fromByteArray(data);
			content = p7m.getPlainText();
		}

		ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
		signedAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(new Date()))));

		CMSSignedData signedData;
		byte[] imprint = null;
		try {
			if (cades) {
				ESSCertIDv2 certId = new ESSCertIDv2(SignatureHelper.digest(SHA256, certHolder.getEncoded()));
				signedAttrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
						new DERSet(new SigningCertificateV2(new ESSCertIDv2[] { certId }))));
			}
			// The finder keeps sha256WithRSAEncryption as the signature algorithm instead of
			// rsaEncryption.
			SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider(),
					new CMSSignatureEncryptionAlgorithmFinder() {
						public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
							return signatureAlgorithm;
						}
					});
			builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttrs)) {
				public AttributeTable getAttributes(Map params) {
					AttributeTable table = super.getAttributes(params);
					return counterSignature ? table.remove(CMSAttributes.contentType) : table;
				}
			});

			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// DisigonSignature hashes the signed attributes and has the engine sign the digest.
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(new DisigonProvider())
					.build(new DisigonPrivateKey(engine));
			generator.addSignerInfoGenerator(builder.build(signer, certHolder));
			generator.addCertificate(certHolder);
			signedData = generator.generate(new CMSProcessableByteArray(content), !detached);
			// The time-stamp imprint is the SHA-256 of the new signature value.
			if (tsaClient != null)
				imprint = SignatureHelper.digest(SHA256,
						signedData.getSignerInfos().getSigners().iterator().next().getSignature());
		} catch (RuntimeOperatorException e) {
			// The engine's exception arrives wrapped in the JCA's SignatureException.
			if (e.getCause() != null && e.getCause().getCause() instanceof SignatureException)
				throw (SignatureException) e.getCause().getCause();
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS, e.getMessage());
		}

		P7MDocument signedDoc = P7MDocument.fromCMS(signedData);
		if (tsaClient != null) {
			SignatureGeneratorEx timestamper = new SignatureGeneratorEx(signedDoc);
			timestamper.setTimestamp(tsaClient.getTimeStampResponse(imprint), 0);
			signedDoc = P7MDocument.fromByteArray(timestamper.toDER());
		}

		if (multisignature) {
			SignatureGeneratorEx merger = new SignatureGeneratorEx(p7m);
			try {
				merger.addSigners(signedDoc);
			} catch (Exception e) {
				e.printStackTrace();
				throw new SignatureException(SignatureException.ERROR_INVALID_CMS, e.getMessage());
			}
			return ContentInfo.getInstance(ASN1Primitive.fromByteArray(merger.toDER()));
		}
		return signedDoc.getSignedData().toASN1Structure();
	}

	/**
	 * Returns a vector whose element 0 is the signature time-stamp token attribute.
	 */
	static ASN1EncodableVector BuildUnauthenticatedAttributes(byte[] timeStampToken) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(ASN1Primitive.fromByteArray(timeStampToken))));
		return v;
	}
}
