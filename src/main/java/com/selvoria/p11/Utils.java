package com.selvoria.p11;

import java.nio.charset.StandardCharsets;

class Utils {

	/**
	 * PKCS#11 text fields are blank padded and not null terminated.
	 */
	static String szToString(byte[] sz) {
		return new String(sz, StandardCharsets.UTF_8).trim();
	}
}
