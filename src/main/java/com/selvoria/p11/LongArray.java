package com.selvoria.p11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.PointerType;

/**
 * A CK_ULONG array the library fills, such as a slot, mechanism or object list.
 */
public class LongArray extends PointerType {

	public LongArray() {
	}

	LongArray(int count) {
		super(new Memory((long) Math.max(count, 1) * NativeLong.SIZE));
	}

	/**
	 * The first count values, read as unsigned.
	 */
	long[] toArray(int count) {
		long[] values = new long[count];
		for (int i = 0; i < count; i++) {
			long value = getPointer().getNativeLong((long) i * NativeLong.SIZE).longValue();
			values[i] = NativeLong.SIZE == 4 ? value & 0xFFFFFFFFL : value;
		}
		return values;
	}
}
