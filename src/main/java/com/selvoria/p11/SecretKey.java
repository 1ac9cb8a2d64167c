/*
 * Gives typed read access to a secret key object's attributes through the inherited attribute set.
 * There is one boolean getter for each usage or protection flag, and getValue returns the key
 * bytes themselves.
 */
package com.selvoria.p11;

public class SecretKey extends Key {

	/**
	 * Package-private like the other key types; the session handle is an int, while the object
	 * handle is a long.
	 */
	SecretKey(int hSession, long hObject) {
		super(hSession, hObject);
	}
	
	public boolean isEncrypt() {
		return getAttributes().get(Wrapper.CKA_ENCRYPT).getValueBool();
	}
	
	public boolean isDecrypt() {
		return getAttributes().get(Wrapper.CKA_DECRYPT).getValueBool();
	}
	
	public boolean isSign() {
		return getAttributes().get(Wrapper.CKA_SIGN).getValueBool();
	}
	
	public boolean isVerify() {
		return getAttributes().get(Wrapper.CKA_VERIFY).getValueBool();
	}
	
	public boolean isWrap() {
		return getAttributes().get(Wrapper.CKA_WRAP).getValueBool();
	}
	
	public boolean isWrapTemplate() {
		return getAttributes().get(Wrapper.CKA_WRAP_TEMPLATE).getValueBool();
	}
	
	public boolean isUnwrap() {
		return getAttributes().get(Wrapper.CKA_UNWRAP).getValueBool();
	}
	
	public boolean isExtractable() {
		return getAttributes().get(Wrapper.CKA_EXTRACTABLE).getValueBool();
	}
	
	public boolean isAlwaysSensitive() {
		return getAttributes().get(Wrapper.CKA_ALWAYS_SENSITIVE).getValueBool();
	}
	
	public boolean isSensitive() {
		return getAttributes().get(Wrapper.CKA_SENSITIVE).getValueBool();
	}
	
	public boolean isNeverExtractable() {
		return getAttributes().get(Wrapper.CKA_NEVER_EXTRACTABLE).getValueBool();
	}
	
	/**
	 * Reads CKA_VALUE, the secret key's own bytes, as a raw array.
	 */
	public byte[] getValue() {
		return getAttributes().get(Wrapper.CKA_VALUE).getValue();
	}
}
