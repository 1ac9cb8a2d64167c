package com.lanvolin.disigon.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1OutputStream;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.util.Store;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemReader;
import org.spongycastle.x509.NoSuchStoreException;
import org.spongycastle.x509.X509CertStoreSelector;

/**
 * API for reading Cryptographic signed message syntax data model (CMS)
 * documents
 * 
 * 
 *         PKCS #7 message provides a general method for adding cryptographic
 *         enhancements (such as digital signatures and encryption) to data.
 *         This document describes the general syntax for data which has
 *         cryptographic enhancement. The syntax provides for recursive
 *         enhancements by allowing the attachment of authenticated and/or
 *         unauthenticated attributes to the data. A degree of quasi
 *         non-repudiation is supported by allowing signerproduced authenticated
 *         attributes to form part of the message. Separate syntax exists for
 *         digital signatures, digital envelopes, and digital envelopes with
 *         signatures.
 */
public class P7MDocument {

	/**
	 * Bit flags OR-ed together in the value returned by verify. For a document, a flag is set
	 * when it holds for every signer; CRL_REVOKED and CRL_SUSPENDED when they hold for any.
	 */
	public static final int VERIFIED_CERT_VALIDITY = 0x01;
	public static final int VERIFIED_SIGNED_ATTRIBUTE_CT = 0x02;
	public static final int VERIFIED_CRL = 0x04;
	public static final int VERIFIED_SIGNATURE = 0x08;
	public static final int VERIFIED_CERTIFICATE_CHAIN = 0x10;
	public static final int VERIFIED_SHA256 = 0x20;

	public static final int VERIFIED_CERT_QUALIFIED = 0x40;
	public static final int VERIFIED_CRL_LOADED = 0x80;
	public static final int VERIFIED_CRL_REVOKED = 0x100;
	public static final int VERIFIED_CRL_SUSPENDED = 0x200;

	public static final int VERIFIED_SIGNED_ATTRIBUTE_MD = 0x400;

	public static final int VERIFIED_SIGNED_ATTRIBUTE_SC = 0x800;

	public static final int VERIFIED_CERT_SHA256 = 0x1000;

	public static final int REVOCATION_STATUS_GOOD = 0;
	public static final int REVOCATION_STATUS_REVOKED = 1;
	public static final int REVOCATION_STATUS_SUSPENDED = 2;
	public static final int REVOCATION_STATUS_UNKNOWN = 3;

	private CMSSignedData signedData;

	/**
	 * Read from byte Array a Pkcs7 / Cryptographic Message Syntax document
	 * with or without Base64 encoding
	 * 
	 * @param cms
	 * @return
	 * @throws SignatureException
	 */
	public static P7MDocument fromByteArray(byte[] cms)
			throws SignatureException {
		try {
			// DER encoding starts with a SEQUENCE tag, 0x30; anything else is treated as text,
			// first as PEM, then as raw Base64. An empty array throws and is reported as an
			// invalid file.
			if (cms[0] != 0x30) {
				// Probabile Base64 incapsulation
				try {
					PemReader r = new PemReader(new StringReader(new String(cms)));
					// readPemObject returns null when no PEM header is found, which throws and
					// falls back to plain Base64.
					cms = r.readPemObject().getContent();
					r.close();
				} catch (Exception e) {
					cms = Base64.decode(cms);
				}
			}
			return fromCMS(new CMSSignedData(cms));
		} catch (Exception ex) {
			// invalid file
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}
	}

	/**
	 * Get signed document from InputStream
	 * 
	 * @param ins
	 * @return
	 * @throws SignatureException
	 */
	public static P7MDocument fromInputStream(InputStream ins)
			throws SignatureException {
		try {
			return fromCMS(new CMSSignedData(ins));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}
	}

	public static P7MDocument fromContentInfo(ContentInfo contentInfo)
			throws SignatureException {
		try {
			return fromCMS(new CMSSignedData(contentInfo));
		} catch (Exception ex) {
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}
	}

	static P7MDocument fromCMS(CMSSignedData sigData) {
		P7MDocument sdoc = new P7MDocument();
		sdoc.signedData = sigData;
		return sdoc;
	}

	private P7MDocument() {

	}

	/**
	 * @return Number of signers info found
	 */
	public int getSignersCount() {
		return signedData.getSignerInfos().size();
	}

	/**
	 * Get all certificates, found
	 * 
	 * @see java.security.cert.X509Certificate
	 * @return an vector of X509Certificate
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws SignatureException
	 */
	public Vector<X509Certificate> getCertificates()
			throws CertificateEncodingException, CertificateException,
			SignatureException {
		Vector<X509Certificate> certificateList = new Vector<X509Certificate>();
		X509CertStoreSelector sel = null;
		Store certStore;

		try {
			certStore = signedData.getCertificates();
		} catch (Exception e) {
			e.printStackTrace();
			// certificates not found
			throw new SignatureException(SignatureException.ERROR_VERIFY, e.getMessage());
		}

		Collection certificatesFound = certStore.getMatches(sel);

		for (Iterator it = certificatesFound.iterator(); it.hasNext();) {
			X509CertificateObject cert = new X509CertificateObject(((X509CertificateHolder) it.next()).toASN1Structure());

			// Re-parsed through the JCA factory so callers get the platform X509Certificate rather
			// than the library object.
			X509Certificate certificate = (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(
							new ByteArrayInputStream(cert.getEncoded()));

			certificateList.add(certificate);

		}
		return certificateList;
	}

	/**
	 * Get certStore of certificates
	 * 
	 * @return
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws NoSuchStoreException
	 * @throws CMSException
	 */
	Store getCertificateStore() throws CertificateEncodingException,
			CertificateException, NoSuchStoreException, CMSException {

		return signedData.getCertificates();
	}

	/**
	 * get the plain document
	 * 
	 * @return
	 */
	public byte[] getPlainText() {

		ContentInfo sdoc = signedData.toASN1Structure();

		// Throws when the content is detached, because the encapsulated content is then absent and
		// the cast gets null.
		return ((ASN1OctetString) SignedData.getInstance(sdoc.getContent())
				.getEncapContentInfo().getContent()).getOctets();

	}

	/**
	 * write the signed data on OutputStream
	 * 
	 * @param outs
	 */
	public void write(OutputStream outs) {
		try {
			ASN1OutputStream dos = new ASN1OutputStream(outs);
			dos.writeObject(signedData.toASN1Structure());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get the signed document in ASN1 DER format
	 * 
	 * @return
	 */
	public byte[] toDER() {
		try {
			// Collects before encoding, since a large document is copied again into the DER array.
			System.gc();
			return signedData.toASN1Structure().getEncoded("DER");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the underlining store
	 */
	SignerInformationStore getSignerInfos() {
		return signedData.getSignerInfos();
	}

	public SignerInfo getSignerInfo(int index) {
		SignerInformationStore signerStore = signedData.getSignerInfos();
        // Signer order follows the store's collection order; an index out of range throws
        // ArrayIndexOutOfBoundsException.
        return new SignerInfo(this,
                (SignerInformation) signerStore.getSigners().toArray()[index]);
	}

	/**
	 * Verify all the signature contained
	 * 
	 * 
	 * @throws SignatureException
	 */
	public int verify() throws SignatureException {
		return verify(null);

	}

	/**
	 * Verify all the signature contained at specific date Certificates expires,
	 * key used at that time should be still valid
	 * 
	 * @param date
	 *            the validation date
	 */
	public int verify(Date date) throws SignatureException {
		try {
			int signatureCount = signedData.getSignerInfos().size();
			int status = 0;
			int revocation = 0;
			for (int i = 0; i < signatureCount; i++) {
				// A bit stays only when every signer has it, so one bad signer shows; a revoked or
				// suspended certificate shows whichever signer has it. Zero signers give 0.
				int flags = verify(i, date);
				status = i == 0 ? flags : status & flags;
				revocation |= flags & (VERIFIED_CRL_REVOKED | VERIFIED_CRL_SUSPENDED);
			}
			return status | revocation;
		} catch (Exception e) {
			throw new SignatureException(SignatureException.ERROR_VERIFY, e.getMessage());
		}
	}

	/**
	 * Verify signature at specific position at specific date Certificates
	 * expires, keys used at that time should be still valid
	 * 
	 * @param index
	 * @param date
	 * @return
	 * @throws SignatureException
	 */

	public int verify(int index, Date date) throws SignatureException {
		SignerInformationStore signerStore = signedData.getSignerInfos();
		Store cmsCertificates;
		try {
			cmsCertificates = signedData.getCertificates();
			SignerInformation si = (SignerInformation) signerStore.getSigners()
					.toArray()[index];

			return SignatureHelper.verify(si, cmsCertificates, date);

		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_VERIFY, e.getMessage());
		}
	}

	/**
	 * Checks if Document is detached
	 * 
	 * @return true if document don't contains body of the document
	 */
	public boolean isDetached() {

		try {
			// A failure while reading the structure is treated as detached.
			if (SignedData.getInstance(this.signedData.toASN1Structure().getContent())
					.getEncapContentInfo().getContent() != null)
				return false;
			else
				return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

	}

	CMSSignedData getSignedData() {
		return signedData;
	}

}
