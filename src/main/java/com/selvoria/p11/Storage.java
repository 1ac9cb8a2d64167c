package com.selvoria.p11;

/**
 * A Storage object represents a storage object, either a data object or a key
 */
public abstract class Storage extends P11Object{

	Storage(int hSession, long hObject) {
		super(hSession, hObject);
	}		
	
	public boolean isToken() {
		return getAttributes().get(Wrapper.CKA_TOKEN).getValueBool();
	}	
	
	public String getLabel() {
		// The label is decoded through getValueStr.
		return getAttributes().get(Wrapper.CKA_LABEL).getValueStr();
	}	
	
	public boolean isPrivate() {
		return getAttributes().get(Wrapper.CKA_PRIVATE).getValueBool();
	}	
	
	public boolean isModifiable() {
		return getAttributes().get(Wrapper.CKA_MODIFIABLE).getValueBool();
	}	
}
