/*
 * A certificate object whose getID returns the raw bytes of its CKA_ID attribute.
 */
package com.selvoria.p11;

/**
 * PKCS#11 X.509 certificate object.
 */
public class X509Certificate extends Certificate {

	X509Certificate(int hSession, long hObject) {
		super(hSession, hObject);
	}

	public byte[] getID() {
		return getAttributes().get(CKA.CKA_ID).getValue();
	}
}
