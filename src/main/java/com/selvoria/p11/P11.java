package com.selvoria.p11;

import com.sun.jna.Pointer;

/**
 * Entry point of the PKCS#11 layer: loads a cryptoki library and lists its slots.
 */
public class P11 {

	public P11(String libraryPath) {
		Native.loadLibrary(libraryPath);
	}

	/**
	 * @param osLocking
	 *            true lets the library use the operating system's locking between threads
	 * @return the C_Initialize code
	 */
	public int initialize(boolean osLocking) {
		INITIALIZE_ARGS args = null;
		if (osLocking) {
			args = new INITIALIZE_ARGS();
			args.flags.setValue(INITIALIZE_ARGS.CKF_OS_LOCKING_OK);
		}
		return Native.C_Initialize(args);
	}

	/**
	 * @return every slot of the library
	 */
	public SlotList getSlots() {
		return new SlotList(EnhancedWrapper.GetSlotList(false));
	}

	/**
	 * @return the slots that hold a token
	 */
	public SlotList getActiveSlots() {
		return new SlotList(EnhancedWrapper.GetSlotList(true));
	}

	/**
	 * @return the C_Finalize code; reserved must be null
	 */
	public int finalize(Pointer reserved) {
		return Native.C_Finalize(reserved);
	}
}
