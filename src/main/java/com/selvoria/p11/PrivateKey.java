/*
 * Exposes a private key object's PKCS#11 attributes through typed getters. Each getter asks the
 * inherited attribute set for one CKA_ type and converts it: the subject comes back as raw bytes,
 * and the usage and protection flags come back as booleans.
 */
package com.selvoria.p11;

public class PrivateKey extends Key {

	/**
	 * Package-private, so only this package creates instances, from a session handle and an object
	 * handle.
	 */
	PrivateKey(int hSession, long hObject) {
		super(hSession, hObject);
	}

	public byte[] getSubject() {
		return getAttributes().get(Wrapper.CKA_SUBJECT).getValue();
	}
	
	public boolean isSensitive() {
		return getAttributes().get(Wrapper.CKA_SENSITIVE).getValueBool();
	}
	
	public boolean isDecrypt() {
		return getAttributes().get(Wrapper.CKA_DECRYPT).getValueBool();
	}
	
	public boolean isSign() {
		return getAttributes().get(Wrapper.CKA_SIGN).getValueBool();
	}
	
	public boolean isSignRecover() {
		return getAttributes().get(Wrapper.CKA_SIGN_RECOVER).getValueBool();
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
	
	public boolean isNeverExtractable() {
		return getAttributes().get(Wrapper.CKA_NEVER_EXTRACTABLE).getValueBool();
	}
}
