/*
 * Holds a two-byte version. toString masks each signed byte, so 0xC8 prints as 200, not -56.
 */
package com.selvoria.p11;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CK_VERSION: two unsigned bytes.
 */
public class Version extends Structure {

	public byte major;
	public byte minor;

	protected List<String> getFieldOrder() {
		return Arrays.asList("major", "minor");
	}

	public String toString() {
		return (major & 0xFF) + "." + (minor & 0xFF);
	}
}
