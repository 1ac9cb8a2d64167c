/*
 * Signs data with an RSA private key held on a PKCS#11 token, through a session opened elsewhere,
 * and supplies the matching X.509 certificate. The certificate comes either from a selector that
 * picks both certificate and key reference on the token, or from a given certificate holder whose
 * copy on the token gives the key's CKA_ID. getCertificate must run before sign: it sets id, and
 * on the selector path also priKey, which sign and loadPrivateKey then use. CKM_RSA_PKCS pads but
 * does not hash, so toSign must already be the encoded digest, as wantsDigestInfo reports.
 */
package com.lanvolin.disigon.sdk;

import com.selvoria.p11.CKA;
import com.selvoria.p11.CKM;
import com.selvoria.p11.Certificate;
import com.selvoria.p11.Mechanism;
import com.selvoria.p11.P11Attribute;
import com.selvoria.p11.P11Object;
import com.selvoria.p11.P11ObjectCollection;
import com.selvoria.p11.P11Session;
import com.selvoria.p11.PrivateKey;
import com.selvoria.p11.X509Certificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.cert.X509CertificateHolder;

public class P11SignatureEngine implements SignatureEngine {
	private P11Session session;
	private PrivateKey priKey;
	private Certificate certificate;
	private X509CertificateHolder certificateHolder;
	private CertSelector selector;
	/**
	 * Result of the selector, kept after getCertificate for its id and key reference.
	 */
	private CertReference certinfo;
	/**
	 * CKA_ID shared by the certificate and its private key on the token; it stays null until
	 * getCertificate finds one.
	 */
	private byte[] id;

	public P11SignatureEngine(P11Session session, CertSelector selector) {
		this.session = session;
		this.selector = selector;
	}

	public P11SignatureEngine(P11Session session,
			X509CertificateHolder certificateHolder) {
		this.session = session;
		this.certificateHolder = certificateHolder;
	}

	/**
	 * Finds the private key by object class plus the id from getCertificate and keeps it in
	 * priKey.
	 */
	private void loadPrivateKey() throws SignatureException {
		ArrayList<P11Attribute> attrs = new ArrayList<P11Attribute>();
		attrs.add(new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_PRIVATE_KEY)));
		attrs.add(new P11Attribute(CKA.CKA_ID, id));
		P11ObjectCollection objects = session.getObjects();

		// Asks for at most 10 matches, though only the first is used.
		List<P11Object> prikeys = objects.find(attrs, 10);

		if (prikeys.size() == 0) {
			System.out.println("no prikey");
			throw new SignatureException(SignatureException.ERROR_PRIVATE_KEY_NOT_FOUND);
		}

		// If several keys share the id, the first one returned is taken.
		priKey = (PrivateKey) prikeys.get(0);
	}

	@Override
	public byte[] sign(byte[] toSign) throws SignatureException {
		// On the selector path getCertificate has already set priKey, so the token is searched
		// only on the holder path or before any lookup.
		if (priKey == null)
			loadPrivateKey();
		Mechanism mechanism = new Mechanism(CKM.CKM_RSA_PKCS);
		// A PKCS#11 sign operation ends with sign, so each call must init again.
		session.signInit(mechanism, priKey);
		return session.sign(toSign);
	}

	@Override
	public org.spongycastle.asn1.x509.Certificate getCertificate() throws SignatureException {
		// An explicit certificate holder wins over the selector. Its copy on the token, when there
		// is one, gives the id of its key.
		if (certificateHolder != null) {
			try {
				byte[] certRaw = certificateHolder.getEncoded();
				ArrayList<P11Attribute> attrs = new ArrayList<P11Attribute>();
				attrs.add(new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_CERTIFICATE)));
				attrs.add(new P11Attribute(CKA.CKA_VALUE, certRaw));
				// Single-object search by exact DER value; when the token has no such certificate,
				// id keeps its earlier value.
				P11Object cert = session.getObjects().find(attrs);
				if (cert != null)
					id = ((X509Certificate) cert).getID();

				return org.spongycastle.asn1.x509.Certificate.getInstance(ASN1Primitive
						.fromByteArray(certRaw));
			} catch (IOException e) {
				e.printStackTrace();
				throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
			}
		}

		try {

			if (certificate != null)
				return org.spongycastle.asn1.x509.Certificate.getInstance(ASN1Primitive
						.fromByteArray(certificate.getValue()));

			// Lets the selector pick a certificate on the token, with its id and key.
			certinfo = selector.select(session);

			if (certinfo == null) {
				throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND);
			}

			id = (byte[]) certinfo.id;
			priKey = (PrivateKey) certinfo.privKeyRef;
			return org.spongycastle.asn1.x509.Certificate.getInstance(ASN1Primitive
					.fromByteArray(certinfo.rawValue));
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}
	}

	@Override
	public byte[] getRawCertificate() throws SignatureException {
		try {
			return getCertificate().getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}
	}

	@Override
	public boolean wantsDigestInfo() throws SignatureException {

		return true;
	}

}
