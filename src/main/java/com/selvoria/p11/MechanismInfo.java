package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The MechanismInfo
 */
public class MechanismInfo extends Structure {
	/**
	 * Capability bits reported in flags. CKF_EXTENSION sets the sign bit, so as an int it is
	 * negative.
	 */
	public static final int
		CKF_HW					= 0x00000001,
		CKF_ENCRYPT				= 0x00000100,
		CKF_DECRYPT				= 0x00000200,
		CKF_DIGEST				= 0x00000400,
		CKF_SIGN				= 0x00000800,
		CKF_SIGN_RECOVER		= 0x00001000,
		CKF_VERIFY				= 0x00002000,
		CKF_VERIFY_RECOVER		= 0x00004000,
		CKF_GENERATE			= 0x00008000,
		CKF_GENERATE_KEY_PAIR	= 0x00010000,
		CKF_WRAP				= 0x00020000,
		CKF_UNWRAP				= 0x00040000,
		CKF_DERIVE				= 0x00080000,
		CKF_EC_F_P				= 0x00100000,
		CKF_EC_F_2M				= 0x00200000,
		CKF_EC_ECPARAMETERS		= 0x00400000,
		CKF_EC_NAMEDCURVE		= 0x00800000,
		CKF_EC_UNCOMPRESS		= 0x01000000,
		CKF_EC_COMPRESS			= 0x02000000,
		CKF_EXTENSION			= 0x80000000;

	private static final Map<Integer, String> I2S = Wrapper.classToMap(MechanismInfo.class);
	private static final Map<Integer, String> MECHANISMS = Wrapper.classToMap(CKM.class);

	/**
	 * Same value as CKF_EXTENSION.
	 */
	public static final int CKF_CKF_EXTENSION = 0x80000000;

	public static final String flagToString(long ckf) {
		return Wrapper.longToString(I2S, "", ckf);
	}

	public static String flagsToString(int flags) {
		return Wrapper.flagsToString(I2S, flags);
	}

	/**
	 * The minimum size of the key for this mechanism in bits or bytes
	 */
	public NativeLong ulMinKeySize;

	/**
	 * The maximum size of the key for this mechanism in bits or bytes
	 */
	public NativeLong ulMaxKeySize;

	/**
	 * Bit flags describing the mechanism's capabilities
	 */
	public NativeLong flags;

	/**
	 * JNA lays out the native structure from these names in this order, so they must match the
	 * public fields and the C struct.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected List getFieldOrder() {
		List fields = new ArrayList();
		fields.addAll(Arrays.asList(new String[] {
			"ulMinKeySize", "ulMaxKeySize",
			"flags"
		}));
		return fields;
	}
	@Override
	public String toString() {
		// intValue keeps only the low 32 bits of each NativeLong.
		return String.format("%s (\n" +
			"  minKeySize=%d\n" +
			"  maxKeySize=%d\n" +
			"  flags=0x%08x{%s}\n" +
			")",
			getMechanismName(),
			ulMinKeySize.intValue(), ulMaxKeySize.intValue(), flags.intValue(), flagsToString(flags.intValue()));
	}

	private long type;

	/**
	 * The native call fills the fields, so they hold the token's values once the constructor
	 * returns.
	 */
	MechanismInfo(long slotid, long type) {
		// fill this structure from the token's mechanism information
		this.type = type;
		EnhancedWrapper.GetMechanismInfo((int) slotid, (int) type, this);
	}

	/**
	 * Get the mechanism type
	 */
	public long getMechanismType() {
		return type;
	}

	public int getMinKeySize() {
		return ulMinKeySize.intValue();
	}

	public int getMaxKeySize() {
		return ulMaxKeySize.intValue();
	}

	public int getFlags() {
		return flags.intValue();
	}

	/**
	 * The CKM_ name of the mechanism type, or "" for a type CKM does not name.
	 */
	public String getMechanismName() {
		return Wrapper.longToString(MECHANISMS, "", type);
	}
}
