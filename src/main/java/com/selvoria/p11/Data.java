/*
 * Represents a data object whose value and application attributes are read again from the token on
 * each call.
 */
package com.selvoria.p11;

public class Data extends Storage {

	Data(int hSession, long hObject) {

		super(hSession, hObject);

	}

	public byte[] getValue() {

		return getAttributes().get(CKA.CKA_VALUE).getValue();

	}

	public String getApplication() {

		return getAttributes().get(CKA.CKA_APPLICATION).getValueStr();

	}

    public String toString() {
        return getApplication() + "/" + getLabel();
    }
}
