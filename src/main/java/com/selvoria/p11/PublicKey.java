/*
 * Gives typed read access to a public key object's attributes. Each getter calls the inherited
 * getAttributes() again and reads one CKA_ entry, returning the subject as bytes and the rest as
 * booleans.
 */
package com.selvoria.p11;

public class PublicKey extends Key {

	PublicKey(int hSession, long hObject) {
		super(hSession, hObject);
	}

	public byte[] getSubject() {
		return getAttributes().get(Wrapper.CKA_SUBJECT).getValue();
	}
	
	public boolean isEncrypt() {
		return getAttributes().get(Wrapper.CKA_ENCRYPT).getValueBool();
	}
	
	public boolean isVerify() {
		return getAttributes().get(Wrapper.CKA_VERIFY).getValueBool();
	}
	
	public boolean isVerifyRecover() {
		return getAttributes().get(Wrapper.CKA_VERIFY_RECOVER).getValueBool();
	}
	
	public boolean isWrap() {
		return getAttributes().get(Wrapper.CKA_WRAP).getValueBool();
	}
	
	public boolean isWrapTemplate() {
		return getAttributes().get(Wrapper.CKA_WRAP_TEMPLATE).getValueBool();
	}
}
