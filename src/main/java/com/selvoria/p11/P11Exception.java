/*
 * Defines the unchecked exception thrown when a token call fails, carrying a PKCS#11 return code.
 * The int constants hold the standard return values, followed by vendor-defined values derived
 * from CKR_VENDOR_DEFINED. When the class is initialized, Wrapper.classToMap(P11Exception.class)
 * builds the I2S map. errorToString looks a code up in that map through Wrapper.integerToString.
 * Each constructor puts the code, as eight hex digits, and that lookup into the message, and keeps
 * the raw code for getCKR.
 */
package com.selvoria.p11;

import java.util.Map;

public class P11Exception extends RuntimeException{

	/**
	 * Fixes the serialization identity; changing it makes instances serialized under the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 2900844401524452235L;

	/**
	 * Standard return values are written in decimal, so they read differently from the hex in
	 * messages: CKR_PIN_INCORRECT, 160, is printed as 0x000000a0.
	 */
	public static final int CKR_OK=0;
	public static final int CKR_CANCEL=1;
	public static final int CKR_HOST_MEMORY=2;
	public static final int CKR_SLOT_ID_INVALID=3;
	public static final int CKR_FLAGS_INVALID=4;
	public static final int CKR_GENERAL_ERROR=5;
	public static final int CKR_FUNCTION_FAILED=6;
	public static final int CKR_ARGUMENTS_BAD=7;
	public static final int CKR_NO_EVENT=8;
	public static final int CKR_NEED_TO_CREATE_THREADS=9;
	public static final int CKR_CANT_LOCK=10;
	public static final int CKR_ATTRIBUTE_READ_ONLY=16;
	public static final int CKR_ATTRIBUTE_SENSITIVE=17;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID=18;
	public static final int CKR_ATTRIBUTE_VALUE_INVALID=19;
	public static final int CKR_DATA_INVALID=32;
	public static final int CKR_DATA_LEN_RANGE=33;
	public static final int CKR_DEVICE_ERROR=48;
	public static final int CKR_DEVICE_MEMORY=49;
	public static final int CKR_DEVICE_REMOVED=50;
	public static final int CKR_ENCRYPTED_DATA_INVALID=64;
	public static final int CKR_ENCRYPTED_DATA_LEN_RANGE=65;
	public static final int CKR_FUNCTION_CANCELED=80;
	public static final int CKR_FUNCTION_NOT_PARALLEL=81;
	public static final int CKR_FUNCTION_PARALLEL=82;
	public static final int CKR_FUNCTION_NOT_SUPPORTED=84;
	public static final int CKR_KEY_HANDLE_INVALID=96;
	public static final int CKR_KEY_SENSITIVE=97;
	public static final int CKR_KEY_SIZE_RANGE=98;
	public static final int CKR_KEY_TYPE_INCONSISTENT=99;
	public static final int CKR_KEY_NOT_NEEDED=100;
	public static final int CKR_KEY_CHANGED=101;
	public static final int CKR_KEY_NEEDED=102;
	public static final int CKR_KEY_INDIGESTIBLE=103;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED=104;
	public static final int CKR_KEY_NOT_WRAPPABLE=105;
	public static final int CKR_KEY_UNEXTRACTABLE=106;
	public static final int CKR_KEY_PARAMS_INVALID=(107);
	public static final int CKR_MECHANISM_INVALID=112;
	public static final int CKR_MECHANISM_PARAM_INVALID=113;
	public static final int CKR_OBJECT_CLASS_INCONSISTENT=128;
	public static final int CKR_OBJECT_CLASS_INVALID=129;
	public static final int CKR_OBJECT_HANDLE_INVALID=130;
	public static final int CKR_OPERATION_ACTIVE=144;
	public static final int CKR_OPERATION_NOT_INITIALIZED=145;
	public static final int CKR_PIN_INCORRECT=160;
	public static final int CKR_PIN_INVALID=161;
	public static final int CKR_PIN_LEN_RANGE=162;
	public static final int CKR_PIN_EXPIRED=163;
	public static final int CKR_PIN_LOCKED=164;
	public static final int CKR_SESSION_CLOSED=176;
	public static final int CKR_SESSION_COUNT=177;
	public static final int CKR_SESSION_EXCLUSIVE_EXISTS=178;
	public static final int CKR_SESSION_HANDLE_INVALID=179;
	public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED=180;
	public static final int CKR_SESSION_READ_ONLY=181;
	public static final int CKR_SESSION_EXISTS=182;
	public static final int CKR_SESSION_READ_ONLY_EXISTS=183;
	public static final int CKR_SESSION_READ_WRITE_SO_EXISTS=184;
	public static final int CKR_SIGNATURE_INVALID=192;
	public static final int CKR_SIGNATURE_LEN_RANGE=193;
	public static final int CKR_TEMPLATE_INCOMPLETE=208;
	public static final int CKR_TEMPLATE_INCONSISTENT=209;
	public static final int CKR_TOKEN_NOT_PRESENT=224;
	public static final int CKR_TOKEN_NOT_RECOGNIZED=225;
	public static final int CKR_TOKEN_WRITE_PROTECTED=226;
	public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID=240;
	public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE=241;
	public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT=242;
	public static final int CKR_USER_ALREADY_LOGGED_IN=256;
	public static final int CKR_USER_NOT_LOGGED_IN=257;
	public static final int CKR_USER_PIN_NOT_INITIALIZED=258;
	public static final int CKR_USER_TYPE_INVALID=259;
	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN=260;
	public static final int CKR_USER_TOO_MANY_TYPES=261;
	public static final int CKR_WRAPPED_KEY_INVALID=272;
	public static final int CKR_WRAPPED_KEY_LEN_RANGE=274;
	public static final int CKR_WRAPPING_KEY_HANDLE_INVALID=275;
	public static final int CKR_WRAPPING_KEY_SIZE_RANGE=276;
	public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT=277;
	public static final int CKR_RANDOM_SEED_NOT_SUPPORTED=288;
	public static final int CKR_RANDOM_NO_RNG=289;
	public static final int CKR_DOMAIN_PARAMS_INVALID=304;
	public static final int CKR_BUFFER_TOO_SMALL=336;
	public static final int CKR_SAVED_STATE_INVALID=352;
	public static final int CKR_INFORMATION_SENSITIVE=368;
	public static final int CKR_STATE_UNSAVEABLE=384;
	public static final int CKR_CRYPTOKI_NOT_INITIALIZED=400;
	public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED=401;
	public static final int CKR_MUTEX_BAD=416;
	public static final int CKR_MUTEX_NOT_LOCKED=417;
	public static final int CKR_FUNCTION_REJECTED=512;
	/**
	 * Only the top bit is set, so as a Java int this is Integer.MIN_VALUE. Every constant built on
	 * it is negative, so it sorts below the standard codes in any signed comparison.
	 */
	public static final int CKR_VENDOR_DEFINED=0x80000000;
	/**
	 * Base of the first vendor block, 0x80000100. The following constants add an offset to it:
	 * ERACOM_PTK_TIME_STAMP is 0x80000101 and ERACOM_PTK_VALUE_NOT_ODD_PARITY is 0x80000140.
	 */
	public static final int ERACOM_PTK_ERACOM_ERROR=(CKR_VENDOR_DEFINED | 0x100);
	public static final int ERACOM_PTK_TIME_STAMP=(ERACOM_PTK_ERACOM_ERROR+1);
	public static final int ERACOM_PTK_ACCESS_DENIED=(ERACOM_PTK_ERACOM_ERROR+2);
	public static final int ERACOM_PTK_CRYPTOKI_UNUSABLE=(ERACOM_PTK_ERACOM_ERROR+3);
	public static final int ERACOM_PTK_ENCODE_ERROR=(ERACOM_PTK_ERACOM_ERROR+4);
	public static final int ERACOM_PTK_V_CONFIG=(ERACOM_PTK_ERACOM_ERROR+5);
	public static final int ERACOM_PTK_SO_NOT_LOGGED_IN=(ERACOM_PTK_ERACOM_ERROR+6);
	public static final int ERACOM_PTK_CERT_NOT_VALIDATED=(ERACOM_PTK_ERACOM_ERROR+7);
	public static final int ERACOM_PTK_PIN_ALREADY_INITIALIZED=(ERACOM_PTK_ERACOM_ERROR+8);
	public static final int ERACOM_PTK_REMOTE_SERVER_ERROR=(ERACOM_PTK_ERACOM_ERROR+10);
	public static final int ERACOM_PTK_CSA_HW_ERROR=(ERACOM_PTK_ERACOM_ERROR+11);
	public static final int ERACOM_PTK_NO_CHALLENGE=(ERACOM_PTK_ERACOM_ERROR+16);
	public static final int ERACOM_PTK_RESPONSE_INVALID=(ERACOM_PTK_ERACOM_ERROR+17);
	public static final int ERACOM_PTK_EVENT_LOG_NOT_FULL=(ERACOM_PTK_ERACOM_ERROR+19);
	public static final int ERACOM_PTK_OBJECT_READ_ONLY=(ERACOM_PTK_ERACOM_ERROR+20);
	public static final int ERACOM_PTK_TOKEN_READ_ONLY=(ERACOM_PTK_ERACOM_ERROR+21);
	public static final int ERACOM_PTK_TOKEN_NOT_INITIALIZED=(ERACOM_PTK_ERACOM_ERROR+22);
	public static final int ERACOM_PTK_NOT_ADMIN_TOKEN=(ERACOM_PTK_ERACOM_ERROR+23);
	public static final int ERACOM_PTK_AUTHENTICATION_REQUIRED=(ERACOM_PTK_ERACOM_ERROR+48);
	public static final int ERACOM_PTK_OPERATION_NOT_PERMITTED=(ERACOM_PTK_ERACOM_ERROR+49);
	public static final int ERACOM_PTK_PKCS12_DECODE=(ERACOM_PTK_ERACOM_ERROR+50);
	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_SAFEBAG_TYPE=(ERACOM_PTK_ERACOM_ERROR+51);
	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_PRIVACY_MODE=(ERACOM_PTK_ERACOM_ERROR+52);
	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_INTEGRITY_MODE=(ERACOM_PTK_ERACOM_ERROR+53);
	public static final int ERACOM_PTK_VALUE_NOT_ODD_PARITY=(ERACOM_PTK_ERACOM_ERROR+64);
	/**
	 * Second vendor block at 0x80000300. The offsets run past 0xFF, so
	 * ERACOM_PTK_CANNOT_DERIVE_KEYS is 0x80000300 + 129 = 0x80000381.
	 */
	public static final int ERACOM_PTK_MSG_ERROR=(CKR_VENDOR_DEFINED | 0x300);
	public static final int ERACOM_PTK_NEED_IV_UPDATE=(ERACOM_PTK_MSG_ERROR+16);
	public static final int ERACOM_PTK_DUPLICATE_IV_FOUND=(ERACOM_PTK_MSG_ERROR+17);
	public static final int ERACOM_PTK_CANNOT_DERIVE_KEYS=(ERACOM_PTK_MSG_ERROR+129);
	public static final int ERACOM_PTK_BAD_REQ_SIGNATURE=(ERACOM_PTK_MSG_ERROR+130);
	public static final int ERACOM_PTK_BAD_REPLY_SIGNATURE=(ERACOM_PTK_MSG_ERROR+131);
	public static final int ERACOM_PTK_SMS_ERROR=(ERACOM_PTK_MSG_ERROR+132);
	public static final int ERACOM_PTK_BAD_PROTECTION=(ERACOM_PTK_MSG_ERROR+133);
	public static final int ERACOM_PTK_DEVICE_RESET=(ERACOM_PTK_MSG_ERROR+134);
	public static final int ERACOM_PTK_NO_SESSION_KEYS=(ERACOM_PTK_MSG_ERROR+135);
	public static final int ERACOM_PTK_BAD_REPLY=(ERACOM_PTK_MSG_ERROR+136);
	public static final int ERACOM_PTK_KEY_ROLLOVER=(ERACOM_PTK_MSG_ERROR+137);
	/**
	 * Host block at 0x80001000, with request and packing errors at +1 to +4, giving 0x80001001 to
	 * 0x80001004.
	 */
	public static final int ERACOM_PTK_HOST_ERROR=(CKR_VENDOR_DEFINED | 0x1000);
	public static final int ERACOM_PTK_BAD_REQUEST=(ERACOM_PTK_HOST_ERROR+1);
	public static final int ERACOM_PTK_BAD_ATTRIBUTE_PACKING=(ERACOM_PTK_HOST_ERROR+2);
	public static final int ERACOM_PTK_BAD_ATTRIBUTE_COUNT=(ERACOM_PTK_HOST_ERROR+3);
	public static final int ERACOM_PTK_BAD_PARAM_PACKING=(ERACOM_PTK_HOST_ERROR+4);
	/**
	 * Built by OR directly on CKR_VENDOR_DEFINED rather than on a block base, giving 0x80001386.
	 * That value lies inside the span that starts at the host base.
	 */
	public static final int ERACOM_PTK_EXTERN_DCP_ERROR=(CKR_VENDOR_DEFINED | 0x1386);
	/**
	 * Offset from the host base, not from CKR_VENDOR_DEFINED: 0x80001000 + 0x400 = 0x80001400.
	 */
	public static final int ERACOM_PTK_HIMK_NOT_FOUND=(ERACOM_PTK_HOST_ERROR + 0x400);
	/**
	 * Block at 0x80002000. Its config errors are +1 to +7, and
	 * ERACOM_PTK_WLD_LOGIN_CACHE_INCONSISTENT is +16, which is 0x80002010.
	 */
	public static final int ERACOM_PTK_WLD_ERROR=(CKR_VENDOR_DEFINED | 0x2000);
	public static final int ERACOM_PTK_WLD_CONFIG_NOT_FOUND=(ERACOM_PTK_WLD_ERROR+1);
	public static final int ERACOM_PTK_WLD_CONFIG_ITEM_READ_FAILED=(ERACOM_PTK_WLD_ERROR+2);
	public static final int ERACOM_PTK_WLD_CONFIG_NO_TOKEN_LABEL=(ERACOM_PTK_WLD_ERROR+3);
	public static final int ERACOM_PTK_WLD_CONFIG_TOKEN_LABEL_LEN=(ERACOM_PTK_WLD_ERROR+4);
	public static final int ERACOM_PTK_WLD_CONFIG_TOKEN_SERIAL_NUM_LEN=(ERACOM_PTK_WLD_ERROR+5);
	public static final int ERACOM_PTK_WLD_CONFIG_SLOT_DESCRIPTION_LEN=(ERACOM_PTK_WLD_ERROR+6);
	public static final int ERACOM_PTK_WLD_CONFIG_ITEM_FORMAT_INVALID=(ERACOM_PTK_WLD_ERROR+7);
	public static final int ERACOM_PTK_WLD_LOGIN_CACHE_INCONSISTENT=(ERACOM_PTK_WLD_ERROR+16);

	/**
	 * Built once, when the class is initialized, from this class's own declarations. Both
	 * constructors call errorToString, which reads this map.
	 */
	private static final Map<Integer, String> I2S = Wrapper.classToMap(P11Exception.class);

	/**
	 * Delegates to Wrapper.integerToString with an empty string as the second argument, where
	 * P11Object.classToString passes its simple class name.
	 */
	public static final String errorToString(int ckr)
	{
		return Wrapper.integerToString(I2S, "", ckr);
	}

	/**
	 * Set only by the constructors; it holds the unformatted code, negative for vendor values.
	 */
	private int ckr;
	
	/**
	 * For example, new P11Exception(CKR_PIN_INCORRECT) builds a message starting "0x000000a0: ",
	 * followed by errorToString(160). For a vendor code, %x prints the int as unsigned 32-bit, so
	 * ERACOM_PTK_TIME_STAMP gives "0x80000101: ".
	 */
	public P11Exception(int ckr)
	{
		super(String.format("0x%08x: %s", 
			ckr, errorToString(ckr) ));
		this.ckr = ckr;
	}

	/**
	 * The caller's text comes last, after a second " : ". A null msg is printed as the text "null"
	 * by String.format.
	 */
	public P11Exception(String msg, int ckr)
	{
		super(String.format("0x%08x: %s : %s", 
			ckr, errorToString(ckr), msg ));
		this.ckr = ckr;
	}

	/**
	 * Callers compare this against the constants above to tell failures apart; the message text is
	 * only for display.
	 */
	public int getCKR()
	{
		return ckr;
	}
}
