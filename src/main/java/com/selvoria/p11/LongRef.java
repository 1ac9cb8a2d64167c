/*
 * Holds one CK_ULONG that the library writes through a pointer; it is zeroed when built and read
 * back as an int.
 */
package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByReference;

/**
 * A CK_ULONG out-value (or in/out count).
 */
public class LongRef extends ByReference {

	public LongRef() {
		super(NativeLong.SIZE);
		getPointer().setNativeLong(0, new NativeLong(0));
	}

	public int val() {
		return (int) getPointer().getNativeLong(0).longValue();
	}
}
