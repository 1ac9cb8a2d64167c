/*
 * Stand-in for the outside class com.ugos.util.Encoder, which no package registry serves. It holds
 * only the member this project calls and hands the work to SpongyCastle's hex encoder.
 */
package com.ugos.util;

import org.spongycastle.util.encoders.Hex;

public class Encoder {

	public static String bytesToHexString(byte[] bytes) {
		return Hex.toHexString(bytes);
	}
}
