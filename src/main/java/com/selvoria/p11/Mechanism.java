package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CK_MECHANISM: a mechanism type and, for the mechanisms that take one, its parameter bytes.
 */
public class Mechanism extends Structure {

	public NativeLong mechanism;
	public Pointer pParameter;
	public NativeLong ulParameterLen = new NativeLong(0);

	protected List<String> getFieldOrder() {
		return Arrays.asList("mechanism", "pParameter", "ulParameterLen");
	}

	public Mechanism(int type) {
		mechanism = new NativeLong(type & 0xFFFFFFFFL);
	}

	/**
	 * Kept so the parameter's memory lives as long as the mechanism.
	 */
	private Structure parameter;

	/**
	 * A mechanism with a parameter structure, e.g. CK_KEY_DERIVATION_STRING_DATA for
	 * CKM_AES_ECB_ENCRYPT_DATA.
	 */
	public Mechanism(int type, Structure parameter) {
		this(type);
		this.parameter = parameter;
		parameter.write();
		pParameter = parameter.getPointer();
		ulParameterLen = new NativeLong(parameter.size());
	}
}
