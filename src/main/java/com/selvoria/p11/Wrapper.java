package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status-returning calls over Native: Java values in, the library's CKR code out. Handles and slot
 * IDs become CK_ULONG, byte arrays are passed with their length, templates as CK_ATTRIBUTE arrays.
 */
class Wrapper implements CKA {

	public static final int CKR_OK = P11Exception.CKR_OK;
	public static final int CKR_TOKEN_NOT_PRESENT = P11Exception.CKR_TOKEN_NOT_PRESENT;

	public static final int CKS_RO_USER_FUNCTIONS = 1;
	public static final int CKS_RW_USER_FUNCTIONS = 3;
	public static final int CKS_RW_SO_FUNCTIONS = 4;

	/**
	 * Format of a CK_ULONG printed in hex.
	 */
	public static final String HEXDEF = "%08x";

	static NativeLong ul(long value) {
		return new NativeLong(value);
	}

	static NativeLong len(byte[] data) {
		return new NativeLong(data != null ? data.length : 0);
	}

	/**
	 * Maps the value of each public static int constant of the class to its name; of two constants
	 * with one value, the first declared keeps it.
	 */
	static Map<Integer, String> classToMap(Class<?> c) {
		Map<Integer, String> map = new TreeMap<Integer, String>();
		for (Field field : c.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && field.getType() == int.class) {
				try {
					map.putIfAbsent(field.getInt(null), field.getName());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return map;
	}

	/**
	 * The name of value, or fallback when no constant has it.
	 */
	static String integerToString(Map<Integer, String> map, String fallback, int value) {
		String name = map.get(value);
		return name != null ? name : fallback;
	}

	/**
	 * As integerToString, for a CK_ULONG: only its low 32 bits are looked up.
	 */
	static String longToString(Map<Integer, String> map, String fallback, long value) {
		return integerToString(map, fallback, (int) value);
	}

	/**
	 * The names of the single-bit constants set in flags, joined by '|'.
	 */
	static String flagsToString(Map<Integer, String> map, int flags) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			int bit = entry.getKey();
			if (Integer.bitCount(bit) == 1 && (flags & bit) != 0) {
				if (sb.length() > 0)
					sb.append('|');
				sb.append(entry.getValue());
			}
		}
		return sb.toString();
	}

	static int InitToken(long slotID, byte[] pin, byte[] label) {
		// the label is exactly 32 bytes, blank padded
		byte[] padded = new byte[32];
		java.util.Arrays.fill(padded, (byte) ' ');
		System.arraycopy(label, 0, padded, 0, Math.min(label.length, 32));
		return Native.C_InitToken(ul(slotID), pin, len(pin), padded);
	}

	static int InitPIN(int hSession, byte[] pin) {
		return Native.C_InitPIN(ul(hSession), pin, len(pin));
	}

	static int SetPIN(int hSession, byte[] oldPin, byte[] newPin) {
		return Native.C_SetPIN(ul(hSession), oldPin, len(oldPin), newPin, len(newPin));
	}

	static int OpenSession(long slotID, int flags, Pointer application, NotifyCallback notify, LongRef session) {
		return Native.C_OpenSession(ul(slotID), ul(flags), application, notify, session);
	}

	static int CloseSession(int hSession) {
		return Native.C_CloseSession(ul(hSession));
	}

	static int CloseAllSessions(long slotID) {
		return Native.C_CloseAllSessions(ul(slotID));
	}

	static int GetSessionInfo(int hSession, SessionInfo info) {
		return Native.C_GetSessionInfo(ul(hSession), info);
	}

	static int SetOperationState(int hSession, byte[] state, long hEncryptionKey, long hAuthenticationKey) {
		return Native.C_SetOperationState(ul(hSession), state, len(state), ul(hEncryptionKey), ul(hAuthenticationKey));
	}

	static int Login(int hSession, int userType, byte[] pin) {
		return Native.C_Login(ul(hSession), ul(userType), pin, len(pin));
	}

	static int Logout(int hSession) {
		return Native.C_Logout(ul(hSession));
	}

	static int DestroyObject(int hSession, long hObject) {
		return Native.C_DestroyObject(ul(hSession), ul(hObject));
	}

	/**
	 * An attribute with a null value does not narrow the search and is left out.
	 */
	static int FindObjectsInit(int hSession, P11Attribute[] attrs) {
		Template template = new Template(java.util.Arrays.stream(attrs).filter(a -> a.getValue() != null)
				.toArray(P11Attribute[]::new));
		return Native.C_FindObjectsInit(ul(hSession), template, ul(template.size()));
	}

	static int FindObjectsFinal(int hSession) {
		return Native.C_FindObjectsFinal(ul(hSession));
	}

	static int EncryptInit(int hSession, Mechanism mech, long hKey) {
		return Native.C_EncryptInit(ul(hSession), mech, ul(hKey));
	}

	static int DecryptInit(int hSession, Mechanism mech, long hKey) {
		return Native.C_DecryptInit(ul(hSession), mech, ul(hKey));
	}

	static int DigestInit(int hSession, Mechanism mech) {
		return Native.C_DigestInit(ul(hSession), mech);
	}

	static int DigestUpdate(int hSession, byte[] data) {
		return Native.C_DigestUpdate(ul(hSession), data, len(data));
	}

	static int SignInit(int hSession, Mechanism mech, long hKey) {
		return Native.C_SignInit(ul(hSession), mech, ul(hKey));
	}

	static int SignUpdate(int hSession, byte[] data) {
		return Native.C_SignUpdate(ul(hSession), data, len(data));
	}

	static int SignRecoverInit(int hSession, Mechanism mech, long hKey) {
		return Native.C_SignRecoverInit(ul(hSession), mech, ul(hKey));
	}

	static int VerifyInit(int hSession, Mechanism mech, long hKey) {
		return Native.C_VerifyInit(ul(hSession), mech, ul(hKey));
	}

	static int VerifyUpdate(int hSession, byte[] data) {
		return Native.C_VerifyUpdate(ul(hSession), data, len(data));
	}

	static int Verify(int hSession, byte[] data, byte[] signature) {
		return Native.C_Verify(ul(hSession), data, len(data), signature, len(signature));
	}

	static int VerifyFinal(int hSession, byte[] signature) {
		return Native.C_VerifyFinal(ul(hSession), signature, len(signature));
	}

	static int VerifyRecoverInit(int hSession, Mechanism mech, long hKey) {
		return Native.C_VerifyRecoverInit(ul(hSession), mech, ul(hKey));
	}

	/**
	 * dataLen gives the capacity of data on input and the recovered length on output.
	 */
	static int VerifyRecover(int hSession, byte[] signature, byte[] data, LongRef dataLen) {
		dataLen.getPointer().setNativeLong(0, len(data));
		return Native.C_VerifyRecover(ul(hSession), signature, len(signature), data, dataLen);
	}

	static int GenerateKeyPair(int hSession, Mechanism mech, P11Attribute[] pub, P11Attribute[] pri, LongRef hPubKey,
			LongRef hPriKey) {
		Template tpub = new Template(pub);
		Template tpri = new Template(pri);
		return Native.C_GenerateKeyPair(ul(hSession), mech, tpub, ul(tpub.size()), tpri, ul(tpri.size()), hPubKey,
				hPriKey);
	}

	static int SeedRandom(int hSession, byte[] seed) {
		return Native.C_SeedRandom(ul(hSession), seed, len(seed));
	}

	static int GetFunctionStatus(int hSession) {
		return Native.C_GetFunctionStatus(ul(hSession));
	}
}
