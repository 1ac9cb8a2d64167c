package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CK_C_INITIALIZE_ARGS. No mutex callbacks are given; the flags may ask the library to use the
 * operating system's locking.
 */
public class INITIALIZE_ARGS extends Structure {

	public static final int CKF_OS_LOCKING_OK = 0x00000002;

	public Pointer CreateMutex;
	public Pointer DestroyMutex;
	public Pointer LockMutex;
	public Pointer UnlockMutex;
	public NativeLong flags = new NativeLong(0);
	public Pointer pReserved;

	protected List<String> getFieldOrder() {
		return Arrays.asList("CreateMutex", "DestroyMutex", "LockMutex", "UnlockMutex", "flags", "pReserved");
	}
}
