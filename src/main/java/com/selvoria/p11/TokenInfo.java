/*
 * Holds the token information of one slot. The constructor records the slot ID and at once passes
 * itself to EnhancedWrapper.GetTokenInfo. update() repeats that call on the same fields, so values
 * read earlier may be stale until it is called again. The text fields are fixed-width,
 * blank-padded byte arrays, and getLabel turns the label into a trimmed string.
 */
package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CK_TOKEN_INFO of the token in one slot, filled when built and again by update().
 */
public class TokenInfo extends Structure {

	public byte label[] = new byte[32];
	public byte manufacturerID[] = new byte[32];
	public byte model[] = new byte[16];
	public byte serialNumber[] = new byte[16];
	public NativeLong flags;
	public NativeLong ulMaxSessionCount;
	public NativeLong ulSessionCount;
	public NativeLong ulMaxRwSessionCount;
	public NativeLong ulRwSessionCount;
	public NativeLong ulMaxPinLen;
	public NativeLong ulMinPinLen;
	public NativeLong ulTotalPublicMemory;
	public NativeLong ulFreePublicMemory;
	public NativeLong ulTotalPrivateMemory;
	public NativeLong ulFreePrivateMemory;
	public Version hardwareVersion;
	public Version firmwareVersion;
	public byte utcTime[] = new byte[16];

	/**
	 * JNA places the fields in the order of this list, so it must follow the native record; moving
	 * one entry shifts every later field.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList("label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
				"ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
				"ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
				"hardwareVersion", "firmwareVersion", "utcTime");
	}

	private long slotID;

	TokenInfo(long slotID) {
		this.slotID = slotID;
		update();
	}

	void update() {
		EnhancedWrapper.GetTokenInfo(slotID, this);
	}

	/**
	 * @return the token label trimmed
	 */
	public String getLabel() {
		return Utils.szToString(label);
	}
}
