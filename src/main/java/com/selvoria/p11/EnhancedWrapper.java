/*
 * Wraps the raw PKCS#11 calls on Native as Java methods that return their result and, through
 * check, throw P11Exception for any return code other than CKR_OK. Variable-length byte output
 * goes through output, which calls the native function twice: first with a null buffer to learn
 * the size, then with a buffer of that size. Slot and mechanism lists follow the same pattern with
 * LongArray. Attribute lists are marshalled into a Template whose size is passed as the count, and
 * new object handles come back as the value held in a LongRef.
 */
package com.selvoria.p11;

import static com.selvoria.p11.Wrapper.len;
import static com.selvoria.p11.Wrapper.ul;

import com.sun.jna.NativeLong;

/**
 * Calls over Native that return their results and throw P11Exception on any code but CKR_OK.
 */
class EnhancedWrapper {

	/**
	 * A call whose output is a byte buffer and its length.
	 */
	private interface Output {
		/**
		 * On the sizing call out is null; the same outLen is passed to both calls, so the size
		 * reported by the first becomes the buffer length given to the second.
		 */
		int call(byte[] out, LongRef outLen);
	}

	/**
	 * Every wrapper sends its return code through here before using any output, so a failed call
	 * throws instead of returning a partial result.
	 */
	static void check(int nRes) {
		if (nRes != Wrapper.CKR_OK)
			throw new P11Exception(nRes);
	}

	/**
	 * The two-call pattern: a null buffer asks for the length, the second call fills the buffer.
	 */
	private static byte[] output(Output output) {
		LongRef outLen = new LongRef();
		check(output.call(null, outLen));
		byte[] out = new byte[outLen.val()];
		check(output.call(out, outLen));
		// The second call may write fewer bytes than the first announced, so the buffer is cut to
		// the final outLen; for example, 512 announced and 256 written gives a 256-byte result.
		return java.util.Arrays.copyOf(out, outLen.val());
	}

	static long[] GetSlotList(boolean tokenPresent) {
		byte present = (byte) (tokenPresent ? 1 : 0);
		LongRef count = new LongRef();
		// The null array asks only for the count; a tokenPresent of 1 limits the list to slots
		// that hold a token.
		check(Native.C_GetSlotList(present, null, count));
		LongArray slots = new LongArray(count.val());
		check(Native.C_GetSlotList(present, slots, count));
		// The second call rewrites count, so only the entries it actually filled are copied out.
		return slots.toArray(count.val());
	}

	static void GetSlotInfo(long slotID, SlotInfo info) {
		check(Native.C_GetSlotInfo(ul(slotID), info));
	}

	static void GetTokenInfo(long slotID, TokenInfo info) {
		check(Native.C_GetTokenInfo(ul(slotID), info));
	}

	static long[] GetMechanismList(long slotID) {
		LongRef count = new LongRef();
		check(Native.C_GetMechanismList(ul(slotID), null, count));
		LongArray mechanisms = new LongArray(count.val());
		check(Native.C_GetMechanismList(ul(slotID), mechanisms, count));
		return mechanisms.toArray(count.val());
	}

	/**
	 * Both arguments are read as unsigned.
	 */
	static void GetMechanismInfo(int slotID, int type, MechanismInfo info) {
		// Masking stops a negative int from being sign-extended: -1 becomes 0xFFFFFFFF
		// (4294967295), not an all-ones 64-bit value.
		check(Native.C_GetMechanismInfo(ul(slotID & 0xFFFFFFFFL), ul(type & 0xFFFFFFFFL), info));
	}

	static byte[] Sign(int hSession, byte[] data) {
		// output invokes this lambda twice, so data and its length are sent on both the sizing
		// call and the filling call.
		return output((out, outLen) -> Native.C_Sign(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] SignFinal(int hSession) {
		return output((out, outLen) -> Native.C_SignFinal(ul(hSession), out, outLen));
	}

	static byte[] SignRecover(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_SignRecover(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] Encrypt(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_Encrypt(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] EncryptUpdate(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_EncryptUpdate(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] EncryptFinal(int hSession) {
		return output((out, outLen) -> Native.C_EncryptFinal(ul(hSession), out, outLen));
	}

	static byte[] Decrypt(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_Decrypt(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] DecryptUpdate(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_DecryptUpdate(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] DecryptFinal(int hSession) {
		return output((out, outLen) -> Native.C_DecryptFinal(ul(hSession), out, outLen));
	}

	static byte[] Digest(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_Digest(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] DigestFinal(int hSession) {
		return output((out, outLen) -> Native.C_DigestFinal(ul(hSession), out, outLen));
	}

	static void DigestKey(int hSession, long hKey) {
		check(Native.C_DigestKey(ul(hSession), ul(hKey)));
	}

	static byte[] DigestEncryptUpdate(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_DigestEncryptUpdate(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] DecryptDigestUpdate(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_DecryptDigestUpdate(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] DecryptVerifyUpdate(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_DecryptVerifyUpdate(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] SignEncryptUpdate(int hSession, byte[] data) {
		return output((out, outLen) -> Native.C_SignEncryptUpdate(ul(hSession), data, len(data), out, outLen));
	}

	static byte[] WrapKey(int hSession, Mechanism mech, long hWrappingKey, long hKey) {
		return output((out, outLen) -> Native.C_WrapKey(ul(hSession), mech, ul(hWrappingKey), ul(hKey), out, outLen));
	}

	static int UnwrapKey(int hSession, Mechanism mech, long hUnwrappingKey, byte[] wrappedKey, P11Attribute[] attrs) {
		Template template = new Template(attrs);
		LongRef hKey = new LongRef();
		check(Native.C_UnwrapKey(ul(hSession), mech, ul(hUnwrappingKey), wrappedKey, len(wrappedKey), template,
				ul(template.size()), hKey));
		return hKey.val();
	}

	static int DeriveKey(int hSession, Mechanism mech, long hBaseKey, P11Attribute[] attrs) {
		Template template = new Template(attrs);
		LongRef hKey = new LongRef();
		check(Native.C_DeriveKey(ul(hSession), mech, ul(hBaseKey), template, ul(template.size()), hKey));
		return hKey.val();
	}

	static int GenerateKey(int hSession, Mechanism mech, P11Attribute[] attrs) {
		Template template = new Template(attrs);
		LongRef hKey = new LongRef();
		check(Native.C_GenerateKey(ul(hSession), mech, template, ul(template.size()), hKey));
		return hKey.val();
	}

	static byte[] GenerateRandom(int hSession, int length) {
		byte[] random = new byte[length];
		// A single call is enough because the caller chooses the length.
		check(Native.C_GenerateRandom(ul(hSession), random, ul(length)));
		return random;
	}

	static byte[] GetOperationState(int hSession) {
		return output((out, outLen) -> Native.C_GetOperationState(ul(hSession), out, outLen));
	}

	/**
	 * Returns null when the object has no such attribute.
	 */
	static P11Attribute GetAttributeValue(int hSession, long hObject, int type) {
		// A template entry with a null value asks only for the attribute's length.
		Template template = new Template(new P11Attribute[] { new P11Attribute(type, null) });
		int nRes = Native.C_GetAttributeValue(ul(hSession), ul(hObject), template, ul(1));
		// A missing attribute is reported as null rather than thrown; any other error still goes
		// through check.
		if (nRes == P11Exception.CKR_ATTRIBUTE_TYPE_INVALID)
			return null;
		check(nRes);
		long length = template.getLength(0);
		// A length of all ones means the token will not give the value; it reads back as -1 or,
		// with a 4-byte native long, as 4294967295, and both cases return null.
		if (length == -1 || (NativeLong.SIZE == 4 && length == 0xFFFFFFFFL))
			return null;
		// A fresh template with a buffer of the reported length, which the second call fills.
		template = new Template(new P11Attribute[] { new P11Attribute(type, new byte[(int) length]) });
		check(Native.C_GetAttributeValue(ul(hSession), ul(hObject), template, ul(1)));
		return new P11Attribute(type, template.getValue(0));
	}

	static void SetAttributeValue(int hSession, long hObject, P11Attribute[] attrs) {
		Template template = new Template(attrs);
		check(Native.C_SetAttributeValue(ul(hSession), ul(hObject), template, ul(template.size())));
	}

	static int GetObjectSize(int hSession, long hObject) {
		LongRef size = new LongRef();
		check(Native.C_GetObjectSize(ul(hSession), ul(hObject), size));
		return size.val();
	}

	static int CopyObject(int hSession, long hObject, P11Attribute[] attrs) {
		Template template = new Template(attrs);
		LongRef hNewObject = new LongRef();
		check(Native.C_CopyObject(ul(hSession), ul(hObject), template, ul(template.size()), hNewObject));
		return hNewObject.val();
	}

	static int CreateObject(int hSession, P11Attribute[] attrs) {
		Template template = new Template(attrs);
		LongRef hObject = new LongRef();
		check(Native.C_CreateObject(ul(hSession), template, ul(template.size()), hObject));
		return hObject.val();
	}

	/**
	 * At most maxCount handles of the search that FindObjectsInit started.
	 */
	static long[] FindObjects(int hSession, int maxCount) {
		// maxCount sets both the buffer size and the limit passed to the token; the returned count
		// drops the unused entries, so an exhausted search gives an empty array.
		LongArray objects = new LongArray(maxCount);
		LongRef count = new LongRef();
		check(Native.C_FindObjects(ul(hSession), objects, ul(maxCount), count));
		return objects.toArray(count.val());
	}
}
