package com.selvoria.p11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * A CK_ATTRIBUTE array: each entry is the type, a pointer to the value and the value length.
 */
public class Template extends PointerType {

	private static final int ENTRY = NativeLong.SIZE * 2 + com.sun.jna.Native.POINTER_SIZE;

	private int count;

	/**
	 * The values are kept here so their memory lives as long as the template.
	 */
	private Memory[] values;

	public Template() {
	}

	Template(P11Attribute[] attrs) {
		count = attrs.length;
		values = new Memory[count];
		if (count == 0)
			return;
		Memory entries = new Memory((long) count * ENTRY);
		for (int i = 0; i < count; i++) {
			byte[] value = attrs[i].getValue();
			long offset = (long) i * ENTRY;
			entries.setNativeLong(offset, new NativeLong(attrs[i].getType()));
			if (value != null) {
				values[i] = new Memory(Math.max(value.length, 1));
				values[i].write(0, value, 0, value.length);
			}
			entries.setPointer(offset + NativeLong.SIZE, values[i]);
			entries.setNativeLong(offset + NativeLong.SIZE + com.sun.jna.Native.POINTER_SIZE,
					new NativeLong(value != null ? value.length : 0));
		}
		setPointer(entries);
	}

	int size() {
		return count;
	}

	/**
	 * The length the library wrote for entry index; -1 (CK_UNAVAILABLE_INFORMATION) when it has
	 * none.
	 */
	long getLength(int index) {
		return getPointer().getNativeLong((long) index * ENTRY + NativeLong.SIZE + com.sun.jna.Native.POINTER_SIZE)
				.longValue();
	}

	byte[] getValue(int index) {
		Pointer value = getPointer().getPointer((long) index * ENTRY + NativeLong.SIZE);
		return value == null ? null : value.getByteArray(0, (int) getLength(index));
	}
}
