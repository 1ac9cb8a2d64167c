/*
 * A checked exception carrying a numeric error code, one of the constants below, and its message
 * always ends with "Error n. " followed by that code.
 */
package com.lanvolin.disigon.sdk;

public class SignatureException extends Exception {

	private static final long serialVersionUID = -8531981293672070000L;

	/**
	 * The hex literal is an int with its top bit set, so it widens to the long -2130706432; each
	 * code below is that value plus its offset.
	 */
	public static final long ERROR_BASE = 0x81000000;

	public static final long ERROR_NO_SLOTS_FOUND = ERROR_BASE + 160;
	public static final long ERROR_INVALID_SLOT_INDEX = ERROR_BASE + 161;
	public static final long ERROR_NO_TOKEN_INSERTED = ERROR_BASE + 162;
	public static final long ERROR_CANCELLED = ERROR_BASE + 163;
	public static final long ERROR_CERTIFICATE_NOT_FOUND = ERROR_BASE + 164;
	public static final long ERROR_PRIVATE_KEY_NOT_FOUND = ERROR_BASE + 165;
	public static final long ERROR_INVALID_CMS = ERROR_BASE + 166;
	public static final long ERROR_TSP_EXCEPTION = ERROR_BASE + 167;
	public static final long ERROR_NO_MATCHING_ATR_FOUND = ERROR_BASE + 168;
	public static final long ERROR_COUNTERSIGNATURE = ERROR_BASE + 169;
	public static final long ERROR_VERIFY = ERROR_BASE + 170;
	public static final long ERROR_PDF_SIGNATURE_EXCEPTION = ERROR_BASE + 171;
	public static final long ERROR_WRONG_PIN = ERROR_BASE + 172;
	public static final long ERROR_BAD_TIMESTAMP_TOKEN = ERROR_BASE + 173;
	public static final long ERROR_CERTIFICATE_EXPIRED = ERROR_BASE + 174;

	private long errorCode;

	public SignatureException(long errorCode, String message) {
		// Example: the no-slots code is -2130706432 plus 160, so the message ends with "Error n.
		// -2130706272".
		super(message + " Error n. " + errorCode);
		this.errorCode = errorCode;
	}

	public SignatureException(long errorCode) {
		super("Error n. " + errorCode);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
