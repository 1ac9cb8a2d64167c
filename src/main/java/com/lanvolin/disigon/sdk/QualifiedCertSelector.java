/*
 * Picks a signing certificate from a PKCS#11 session. It lists the certificate objects on the
 * token and, for each one, looks for a key with the same CKA_ID. The first certificate that has
 * such a key and passes isQualified is returned as a CertReference. That reference carries the ID
 * and the raw certificate, and a private key reference only when the session is logged in.
 */
package com.lanvolin.disigon.sdk;

import com.selvoria.p11.CKA;
import com.selvoria.p11.Certificate;
import com.selvoria.p11.P11Attribute;
import com.selvoria.p11.P11Exception;
import com.selvoria.p11.P11Object;
import com.selvoria.p11.P11ObjectCollection;
import com.selvoria.p11.P11Session;
import com.selvoria.p11.X509Certificate;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.TBSCertificateStructure;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.spongycastle.asn1.x509.qualified.QCStatement;

public class QualifiedCertSelector implements
		CertSelector {

	@Override
	public CertReference select(Object session) throws SignatureException {

		try {

			ArrayList<P11Attribute> attrs = new ArrayList<P11Attribute>();
			P11Attribute attr = new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_CERTIFICATE));
			attrs.add(attr);
			P11ObjectCollection objects = ((P11Session) session).getObjects();
			@SuppressWarnings("unchecked")
			List<P11Object> objs = objects.find(attrs, 10);

			CertReference certinfo = new CertReference();
			Certificate cert = null;
			List<P11Object> prikeys = null;
			for (int i = 0; objs != null && i < objs.size(); i++) {

				cert = (Certificate) objs.get(i);

				byte[] id = ((X509Certificate) cert).getID();

				ArrayList<P11Attribute> attrs1 = new ArrayList<P11Attribute>();
				// A logged-in session can see private keys, so the match is made on the private
				// key; otherwise the public key with the same ID stands in for it.
				if (((P11Session) session).isLoggedIn())
					attrs1.add(new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_PRIVATE_KEY)));
				else
					attrs1.add(new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_PUBLIC_KEY)));
				
				attrs1.add(new P11Attribute(CKA.CKA_ID, id));

				prikeys = objects.find(
						attrs1, 10);

				// A certificate counts only if it has a matching key and its encoding passes
				// isQualified; the first such certificate wins.
				if (prikeys.size() > 0
						 && isQualified(cert.getValue()))
				{
					certinfo.id = id;
					certinfo.rawValue = cert.getValue();
					if (((P11Session) session).isLoggedIn()) {
						certinfo.privKeyRef = prikeys.get(0);
						return certinfo;
					} else {
						certinfo.privKeyRef = null;
						return certinfo;
					}
				}

			}

			// Both branches return null; they differ only in the printed message when no key was
			// found.
			if (prikeys == null || prikeys.size() == 0) {
				System.out.println("no key found");
				return null;
			} else {
				return null;

			}

		} catch (P11Exception ex) {
			throw new SignatureException(ex.getCKR(), ex.getMessage());

		}

	}

	/**
	 * Returns true only when the certificate passes CertHelper.isForSignature and its
	 * QCStatements extension holds the QcCompliance statement. A missing extension or any parse
	 * error gives false.
	 */
	public static boolean isQualified(byte[] dataCert) {
		try {

			if (!CertHelper.isForSignature(dataCert))
				return false;

			// The raw DER is parsed down to the TBS part to reach the extensions.
			ASN1Sequence certDER = (ASN1Sequence) ASN1Sequence.fromByteArray(dataCert);

			X509CertificateStructure certs = X509CertificateStructure.getInstance(certDER);

			TBSCertificateStructure tbsCert = certs.getTBSCertificate();

			X509Extensions exts = tbsCert.getExtensions();

			X509Extension exte = exts
					.getExtension(X509Extensions.QCStatements);

			if (exte == null)
				return false;
			else {

				ASN1Sequence ex = (ASN1Sequence) ASN1Sequence.fromByteArray(exte
						.getValue().getOctets());

				// Each QCStatement is checked in turn, and the first QcCompliance statement
				// returns true.
				for (Enumeration en = ex.getObjects(); en.hasMoreElements();) {
					QCStatement qcstat = QCStatement.getInstance(en
							.nextElement());

					if (qcstat.getStatementId()
							.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)) {
						return true;
					}
				}

				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

}
