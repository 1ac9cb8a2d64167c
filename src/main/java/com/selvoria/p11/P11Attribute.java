package com.selvoria.p11;

import com.sun.jna.NativeLong;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One attribute of a template: its type and its value as the library stores it. Integer values
 * become a CK_ULONG, Boolean a CK_BBOOL, String its UTF-8 bytes, byte[] itself.
 */
public class P11Attribute {

	private int type;
	private byte[] value;

	public P11Attribute(int type, Object value) {
		this.type = type;
		if (value instanceof Integer) {
			ByteBuffer buffer = ByteBuffer.allocate(NativeLong.SIZE).order(ByteOrder.nativeOrder());
			int ulong = (Integer) value;
			if (NativeLong.SIZE == 8)
				buffer.putLong(ulong & 0xFFFFFFFFL);
			else
				buffer.putInt(ulong);
			this.value = buffer.array();
		} else if (value instanceof Boolean)
			this.value = new byte[] { (byte) (((Boolean) value) ? 1 : 0) };
		else if (value instanceof String)
			this.value = ((String) value).getBytes(StandardCharsets.UTF_8);
		else
			this.value = (byte[]) value;
	}

	public int getType() {
		return type;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * The value read as a CK_ULONG.
	 */
	public Long getValueLong() {
		ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
		if (value.length == 8)
			return buffer.getLong();
		if (value.length == 4)
			return buffer.getInt() & 0xFFFFFFFFL;
		return (long) (value[0] & 0xFF);
	}

	public String getValueStr() {
		return new String(value, StandardCharsets.UTF_8);
	}

	public boolean getValueBool() {
		return value.length > 0 && value[0] != 0;
	}
}
