/*
 * Adds RSA getters to the private key, each returning one big-number attribute as raw bytes: the
 * modulus, the public exponent or the private exponent.
 */
package com.selvoria.p11;

public class RSAPrivateKey extends PrivateKey {

	RSAPrivateKey(int hSession, long hObject) {
		super(hSession, hObject);
	}
	
	public byte[] getModulus() {
		return getAttributes().get(Wrapper.CKA_MODULUS).getValue();
	}

	public byte[] getPublicExponent() {
		return getAttributes().get(Wrapper.CKA_PUBLIC_EXPONENT).getValue();
	}
	
	public byte[] getPrivateExponent() {
		return getAttributes().get(Wrapper.CKA_PRIVATE_EXPONENT).getValue();
	}

}
