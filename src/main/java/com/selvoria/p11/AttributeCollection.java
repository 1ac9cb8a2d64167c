/*
 * Binds one session handle and one object handle, and forwards every attribute read and write for
 * that object to EnhancedWrapper on each call, so nothing is cached here.
 */
package com.selvoria.p11;

public class AttributeCollection {

	private int _hSession = -1;
	private long _hObject = -1;

	AttributeCollection(int hSession, long hObject) {

		_hSession = hSession;
		_hObject = hObject;
	}

	public P11Attribute get(int type) {

		return EnhancedWrapper.GetAttributeValue(_hSession, _hObject, type);

	}

	public void set(int type, P11Attribute attr) {

		P11Attribute attList[] = new P11Attribute[1];
		attList[0] = attr;

		EnhancedWrapper.SetAttributeValue(_hSession, _hObject, attList);

	}

}
