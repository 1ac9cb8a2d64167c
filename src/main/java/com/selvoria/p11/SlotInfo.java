package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 
 * Provides information about a slot.
 */
public class SlotInfo extends Structure {

	/** Indicates a token is there in the slot */
	public static final int CKF_TOKEN_PRESENT = 0x00000001;
	/** Indicates that the reader supports removable devices */
	public static final int CKF_REMOVABLE_DEVICE = 0x00000002;
	/** Indicates that a reader is a hardware slot */
	public static final int CKF_HW_SLOT = 0x00000004;

	/**
	 * Maps the slot flag names so flagsToString can describe a flags value bit by bit.
	 */
	private static final Map<Integer, String> I2S = Wrapper.classToMap(SlotInfo.class);

	public static final String flagToString(int ckf) {
		return Wrapper.integerToString(I2S, "", ckf);
	}

	public static String flagsToString(int flags) {
		return Wrapper.flagsToString(I2S, flags);
	}

	/**
	 * text description of the slot
	 */
	public byte slotDescription[] = new byte[64];
	/**
	 * ID of the slot manufacturer
	 */
	public byte manufacturerID[] = new byte[32];
	/**
	 * one or more bit flags defined
	 */
	public NativeLong flags;
	/**
	 * version number of the slot's hardware
	 */
	public Version hardwareVersion;
	/**
	 * version number of the slot's firmware
	 */
	public Version firmwareVersion;

	/**
	 * JNA lays out the native struct in this order, so the order must match CK_SLOT_INFO.
	 */
	protected List getFieldOrder() {
		List fields = new ArrayList();

		fields.addAll(Arrays.asList(new String[] { "slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion", }));

		return fields;
	}

	public String toString() {
		return String.format("(\n" //
				+ "  slotDescription=%s\n" //
				+ "  manufacturerID=%s\n" //
				+ "  flags=0x%08x{%s}\n" //
				+ "  hardwareVersion=%d.%d\n" //
				+ "  firmwareVersion=%d.%d\n" //
				+ ")", //
				getDescription(), //
				getManufacturerID(), //
				flags.intValue(), flagsToString(flags.intValue()), //
				hardwareVersion.major & 0xFF, hardwareVersion.minor & 0xFF,//
				firmwareVersion.major & 0xFF, firmwareVersion.minor & 0xFF//
		);
	}

	private long slotid;

	SlotInfo(long slotid) {
		this.slotid = slotid;
		// The struct is filled as soon as it is built, so the fields are never read before the
		// native call has run.
		update();
	}

	void update() {
		EnhancedWrapper.GetSlotInfo(slotid, this);
	}

	/**
	 * @return text description of the slot trimmed
	 */
	public String getDescription() {
		return Utils.szToString(slotDescription);
	}

	/**
	 * @return ID of the slot manufacturer trimmed
	 */
	public String getManufacturerID() {
		return Utils.szToString(manufacturerID);
	}

	/**
	 * 
	 * @return one or more bit flags defined
	 */
	public int getFlags() {
		return flags.intValue();
	}

	/**
	 * 
	 * @return true if a token is there in the slot False if there is no a token
	 *         in the slot(when the flag {@link #CKF_TOKEN_PRESENT} did not
	 *         found)
	 */
	public boolean isTokenPresent() {

		// The test is for a nonzero result; this holds because these flag bits sit below the sign
		// bit.
		if ((flags.intValue() & CKF_TOKEN_PRESENT) > 0)
			return true;
		else
			return false;
	}

	/**
	 * 
	 * @return true if the reader supports removable devices
	 */
	public boolean isRemovableDevice() {
		if ((flags.intValue() & CKF_REMOVABLE_DEVICE) > 0)
			return true;
		else
			return false;
	}

	/**
	 * 
	 * @return true if a reader is a hardware slot
	 */
	public boolean isHardwareSlot() {
		if ((flags.intValue() & CKF_HW_SLOT) > 0)
			return true;
		else
			return false;
	}

	/**
	 * 
	 * @return version number of the slot's hardware
	 */
	public String getHardwareVersion() {
		return hardwareVersion.toString();
	}

	/**
	 * 
	 * @return version number of the slot's firmware
	 */
	public String getFirmwareVersion() {
		return firmwareVersion.toString();
	}

}
