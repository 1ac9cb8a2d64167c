package com.lanvolin.disigon.sdk;

import com.selvoria.p11.CKA;
import com.selvoria.p11.P11Attribute;
import com.selvoria.p11.P11Exception;
import com.selvoria.p11.P11Object;
import com.selvoria.p11.P11Session;
import com.selvoria.p11.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the first certificate on the token that has a key object with the same CKA_ID; with
 * forSignature set, only certificates for signature (non repudiation) count. Returns null when none
 * fits.
 */
public class SimpleCertSelector implements CertSelector {
	private boolean forSignature;

	public SimpleCertSelector(boolean forSignature) {
		this.forSignature = forSignature;
	}

	@Override
	public CertReference select(Object session) throws SignatureException {
		P11Session p11Session = (P11Session) session;
		try {
			ArrayList<P11Attribute> attrs = new ArrayList<P11Attribute>();
			attrs.add(new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_CERTIFICATE)));
			List<P11Object> objs = p11Session.getObjects().find(attrs, 10);
			for (P11Object obj : objs) {
				X509Certificate cert = (X509Certificate) obj;
				byte[] value = cert.getValue();
				if (forSignature && !CertHelper.isForSignature(value))
					continue;

				ArrayList<P11Attribute> keyAttrs = new ArrayList<P11Attribute>();
				keyAttrs.add(new P11Attribute(CKA.CKA_CLASS,
						Integer.valueOf(p11Session.isLoggedIn() ? P11Object.CKO_PRIVATE_KEY : P11Object.CKO_PUBLIC_KEY)));
				keyAttrs.add(new P11Attribute(CKA.CKA_ID, cert.getID()));
				P11Object key = p11Session.getObjects().find(keyAttrs);
				if (key != null) {
					CertReference certinfo = new CertReference();
					certinfo.id = cert.getID();
					certinfo.rawValue = value;
					// Without login only the public key is found, so no private key is returned.
					certinfo.privKeyRef = p11Session.isLoggedIn() ? key : null;
					return certinfo;
				}
			}
		} catch (P11Exception ex) {
			throw new SignatureException(ex.getCKR(), ex.getMessage());
		}
		System.out.println("no key found");
		return null;
	}
}
