/*
 * Adds RSA getters: the modulus and public exponent as raw bytes, and the modulus size as an int.
 */
package com.selvoria.p11;

public class RSAPublicKey extends PublicKey {

	RSAPublicKey(int hSession, long hObject) {
		super(hSession, hObject);
	}
	
	public byte[] getModulus() {
		return getAttributes().get(Wrapper.CKA_MODULUS).getValue();
	}

	public byte[] getPublicExponent() {
		return getAttributes().get(Wrapper.CKA_PUBLIC_EXPONENT).getValue();
	}

	/**
	 * Narrows the stored Long with intValue(), so a 2048-bit key gives 2048.
	 */
	public int getModulusBit() {
		return getAttributes().get(Wrapper.CKA_MODULUS_BITS).getValueLong().intValue();
	}

}
