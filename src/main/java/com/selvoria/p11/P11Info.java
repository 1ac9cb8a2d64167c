/*
 * Maps the library's general information record. JNA lays the fields out in getFieldOrder's order,
 * which must match the native record.
 */
package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CK_INFO: general information about the library.
 */
public class P11Info extends Structure {

	public Version cryptokiVersion;
	/**
	 * Fixed-width, blank-padded text with no null terminator.
	 */
	public byte manufacturerID[] = new byte[32];
	public NativeLong flags;
	public byte libraryDescription[] = new byte[32];
	public Version libraryVersion;

	protected List<String> getFieldOrder() {
		return Arrays.asList("cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion");
	}
}
