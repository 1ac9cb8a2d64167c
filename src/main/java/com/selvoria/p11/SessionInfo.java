package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Provides information about a session
 */
public class SessionInfo extends Structure {

	/** Ordinary Public Session */
	public static final int CKF_RO_PUBLIC_SESSION = 0x00000000;
	/** Ordinary User Functions */
	public static final int CKF_RO_USER_FUNCTIONS = 0x00000001;
	/** ReadWrite Public Session */
	public static final int CKF_RW_PUBLIC_SESSION = 0x00000002;
	/** ReadWrite User Functions */
	public static final int CKF_RW_USER_FUNCTIONS = 0x00000003;
	/** ReadWrite SO Functions */
	public static final int CKF_RW_SO_FUNCTIONS = 0x00000004;

	/** Session is Read/Write */
	public static final int CKF_RW_SESSION = 0x00000002;
	/** No parallel */
	public static final int CKF_SERIAL_SESSION = 0x00000004;

	/**
	 * Maps the CKF_ constant names; values repeat (CKF_RW_SESSION and CKF_RW_PUBLIC_SESSION are
	 * both 2), so a lookup gives back only one of those names.
	 */
	private static final Map<Integer, String> I2S = Wrapper.classToMap(SessionInfo.class);

	public static final String flagToString(int ckf) {
		return Wrapper.integerToString(I2S, "CKF", ckf);
	}

	public static String flagsToString(int flags) {
		return Wrapper.flagsToString(I2S, flags);
	}

	/**
	 * ID of the slot that interfaces with the token
	 */
	public NativeLong slotID;
	/**
	 * Provide the state for the session
	 */
	public NativeLong state;
	/**
	 * provide the state of the flags of a Session
	 */
	public NativeLong flags;

	/**
	 * Device-dependent error code
	 */
	public NativeLong ulDeviceError;

	/**
	 * JNA lays out the native struct in this field order, so it must match CK_SESSION_INFO
	 * exactly.
	 */
	protected List getFieldOrder() {
		List fields = new ArrayList();

		fields.addAll(Arrays.asList(new String[] { "slotID", "state", "flags", "ulDeviceError", }));

		return fields;
	}

	public String toString() {
		return String.format("(\n" //
				+ "  slotID=0x" + Wrapper.HEXDEF + "\n" //
				+ "  state=0x%08x{%s}\n" //
				+ "  flags=0x%08x{%s}\n" //
				+ "  deviceError=%d\n" //
				+ ")", //
				slotID.intValue(), //
				state.intValue(), flagToString(state.intValue()), //
				flags.intValue(), flagsToString(flags.intValue()), //
				ulDeviceError.intValue() //
		);
	}

	/**
	 * Fills this struct from the native call; any exception from the call is turned into
	 * P11Exception(CKR_GENERAL_ERROR), and a non-OK result is thrown as its own code.
	 */
	SessionInfo(int hSession) {
		int nRes;
		try {
			nRes = Wrapper.GetSessionInfo(hSession, this);
		} catch (Exception e) {
			throw new P11Exception(P11Exception.CKR_GENERAL_ERROR);
		}

		if (nRes != Wrapper.CKR_OK) {
			throw new P11Exception(nRes);
		}
	}

	public int getState() {
		return state.intValue();
	}

	public int getFlags() {
		return flags.intValue();
	}

	public int getDeviceError() {
		return ulDeviceError.intValue();
	}

	public int getSlotID() {
		return slotID.intValue();
	}
	
	public boolean isLoggedIn() {
		// True for the user and SO session states; the public read-only and read/write states
		// count as logged out.
		if((state.intValue() == Wrapper.CKS_RO_USER_FUNCTIONS) ||
			(state.intValue() == Wrapper.CKS_RW_USER_FUNCTIONS) ||
			(state.intValue() == Wrapper.CKS_RW_SO_FUNCTIONS))
			return true;
		return false;
	}
}
