/*
 * Declares the PKCS#11 Cryptoki C functions as Java methods bound to a native library through JNA
 * direct mapping, so each call goes straight to the same-named exported symbol. A caller runs
 * loadLibrary first, then C_Initialize, then slot, session, object and crypto calls, and finally
 * C_Finalize and unloadLibrary. Every function returns the raw PKCS#11 return value as an int,
 * where 0 is CKR_OK. NativeLong arguments match the C unsigned long width, which differs between
 * platforms. Structure, LongRef and array arguments are filled by the library and read back by JNA
 * after the call returns.
 */
package com.selvoria.p11;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

class Native {
	/**
	 * JNA binds every native method of the calling class, here Native, to the named library;
	 * calling any C_ method before this throws UnsatisfiedLinkError.
	 */
	public static void loadLibrary(String library) {
		com.sun.jna.Native.register(library);
	}

	/**
	 * Removes the bindings made by loadLibrary, so every C_ method fails again until loadLibrary
	 * is called once more.
	 */
	public static void unloadLibrary() {
		com.sun.jna.Native.unregister();
	}

	//
	// Initialization / Finalization
	//
    public static native int C_Initialize(INITIALIZE_ARGS pInitArgs);
    /**
     * The standard requires pReserved to be null.
     */
    public static native int C_Finalize(Pointer pReserved);
    public static native int C_GetInfo(P11Info pInfo);

    //
    // Slot management
    //
    public static native int C_GetSlotList(byte tokenPresent, LongArray pSlotList, LongRef pulCount);
    /**
     * NativeLong is used for handles and counts because CK_ULONG is 32 bits on Windows but 64 bits
     * on most 64-bit Unix systems.
     */
    public static native int C_GetSlotInfo(NativeLong slotID, SlotInfo pInfo);
    public static native int C_GetTokenInfo(NativeLong slotID, TokenInfo pInfo);
    public static native int C_WaitForSlotEvent(NativeLong flags, LongRef pSlot, Pointer pReserved);
    /**
     * Usually called twice: first with a null list, so pulCount returns the number of mechanisms,
     * then with an array of that size.
     */
    public static native int C_GetMechanismList(NativeLong slotID, LongArray pMechanismList, LongRef pulCount);
    /**
     * JNA writes the MechanismInfo fields back from native memory after the call, so ulMinKeySize,
     * ulMaxKeySize and flags hold the token's values.
     */
    public static native int C_GetMechanismInfo(NativeLong slotID, NativeLong type, MechanismInfo pInfo);
    /**
     * pLabel has no length argument, because the standard fixes it at 32 bytes padded with blanks.
     */
    public static native int C_InitToken(NativeLong slotID, byte[] pPin, NativeLong ulPinLen, byte[] pLabel);
    public static native int C_InitPIN(NativeLong hSession, byte[] pPin, NativeLong ulPinLen);
    public static native int C_SetPIN(NativeLong hSession, byte[] pOldPin, NativeLong ulOldLen, byte[] pNewPin, NativeLong ulNewLen);

	//
	// Session management
	//
    public static native int C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, NotifyCallback notify, LongRef phSession);
    public static native int C_CloseSession(NativeLong hSession);
    public static native int C_CloseAllSessions(NativeLong slotID);
    public static native int C_GetSessionInfo(NativeLong hSession, SessionInfo pInfo);
    /**
     * pulOperationStateLen is in/out: it gives the buffer size and returns the bytes written, or
     * the size needed when the buffer is null.
     */
    public static native int C_GetOperationState(NativeLong hSession, byte[] pOperationState, LongRef pulOperationStateLen);
    public static native int C_SetOperationState(NativeLong hSession, byte[] pOperationState, NativeLong ulOperationStateLen, NativeLong hEncryptionKey, NativeLong hAuthenticationKey);
    public static native int C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);
    public static native int C_Logout(NativeLong hSession);

	//
	// Objects managements
	//
    public static native int C_CreateObject(NativeLong hSession, Template pTemplate, NativeLong ulCount, LongRef phObject);
    public static native int C_CopyObject(NativeLong hSession, NativeLong hObject, Template pTemplate, NativeLong ulCount, LongRef phNewObject);
    public static native int C_DestroyObject(NativeLong hSession, NativeLong hObject);
    public static native int C_GetObjectSize(NativeLong hSession, NativeLong hObject, LongRef pulSize);
    /**
     * ulCount must equal the number of entries in pTemplate, or the library reads past the
     * template or leaves entries unfilled.
     */
    public static native int C_GetAttributeValue(NativeLong hSession, NativeLong hObject, Template pTemplate, NativeLong ulCount);
    public static native int C_SetAttributeValue(NativeLong hSession, NativeLong hObject, Template pTemplate, NativeLong ulCount);
    public static native int C_FindObjectsInit(NativeLong hSession, Template pTemplate, NativeLong ulCount);
    /**
     * Valid only between C_FindObjectsInit and C_FindObjectsFinal; repeat it until pulObjectCount
     * returns 0, since each call returns at most ulMaxObjectCount handles.
     */
    public static native int C_FindObjects(NativeLong hSession, LongArray phObject, NativeLong ulMaxObjectCount, LongRef pulObjectCount);
    public static native int C_FindObjectsFinal(NativeLong hSession);

	//
	// Encryption Operations
	//
    public static native int C_EncryptInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    /**
     * A single-part call that ends the active encrypt operation; if the output buffer is too
     * small, the library reports the required length in pulEncryptedDataLen.
     */
    public static native int C_Encrypt(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pEncryptedData, LongRef pulEncryptedDataLen);
    public static native int C_EncryptUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen, byte[] pEncryptedPart, LongRef pulEncryptedPartLen);
    public static native int C_EncryptFinal(NativeLong hSession, byte[] pLastEncryptedPart, LongRef pulLastEncryptedPartLen);

	//
	// Decryption Operations
	//
    public static native int C_DecryptInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    public static native int C_Decrypt(NativeLong hSession, byte[] pEncryptedData, NativeLong ulEncryptedDataLen, byte[] pData, LongRef pulDataLen);
    public static native int C_DecryptUpdate(NativeLong hSession, byte[] pEncryptedPart, NativeLong ulEncryptedPartLen, byte[] pPart, LongRef pulPartLen);
    public static native int C_DecryptFinal(NativeLong hSession, byte[] pLastPart, LongRef pulLastPartLen);

	//
	// Message Digesting Operations
	//
    public static native int C_DigestInit(NativeLong hSession, Mechanism pMechanism);
    /**
     * Like C_Encrypt, this single-part digest cannot be mixed with C_DigestUpdate in the same
     * operation.
     */
    public static native int C_Digest(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pDigest, LongRef pulDigestLen);
    public static native int C_DigestUpdate(NativeLong hSession,  byte[] pPart, NativeLong ulPartLen);
    public static native int C_DigestKey(NativeLong hSession, NativeLong hKey);
    public static native int C_DigestFinal(NativeLong hSession, byte[] pDigest, LongRef pulDigestLen);

	//
	// Signature Operations
	//
    public static native int C_SignInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    public static native int C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, LongRef pulSignatureLen);
    public static native int C_SignUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);
    public static native int C_SignFinal(NativeLong hSession, byte[] pSignature, LongRef pulSignatureLen);
    public static native int C_SignRecoverInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    public static native int C_SignRecover(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, LongRef pulSignatureLen);

	//
	// Verify Verification Operations
	//
    public static native int C_VerifyInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    /**
     * A bad signature shows up only in the return value, as CKR_SIGNATURE_INVALID, and not as an
     * exception.
     */
    public static native int C_Verify(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, NativeLong ulSignatureLen);
    public static native int C_VerifyUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);
    public static native int C_VerifyFinal(NativeLong hSession, byte[] pSignature, NativeLong ulSignatureLen);
    public static native int C_VerifyRecoverInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    public static native int C_VerifyRecover(NativeLong hSession, byte[] pSignature, NativeLong ulSignatureLen, byte[] pData, LongRef pulDataLen);

	//
	// Dual-function Cryptographic Operations
	//
    public static native int C_DigestEncryptUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen, byte[] pEncryptedPart, LongRef pulEncryptedPartLen);
    public static native int C_DecryptDigestUpdate(NativeLong hSession, byte[] pEncryptedPart, NativeLong ulEncryptedPartLen, byte[] pPart, LongRef pulPartLen);
    public static native int C_SignEncryptUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen, byte[] pEncryptedPart, LongRef pulEncryptedPartLen);
    public static native int C_DecryptVerifyUpdate(NativeLong hSession, byte[] pEncryptedPart, NativeLong ulEncryptedPartLen, byte[] pPart, LongRef pulPartLen);

	//
	// Key management
	//
    public static native int C_GenerateKey(NativeLong hSession, Mechanism pMechanism, Template pTemplate, NativeLong ulCount, LongRef phKey);
    /**
     * The public and private key templates each take their own attribute count, and both new
     * handles come back through the two LongRef arguments.
     */
    public static native int C_GenerateKeyPair(
    		NativeLong hSession, Mechanism pMechanism,
    		Template pPublicKeyTemplate, NativeLong ulPublicKeyAttributeCount,
    		Template pPrivateKeyTemplate, NativeLong ulPrivateKeyAttributeCount,
    		LongRef phPublicKey, LongRef phPrivateKey
    );
    public static native int C_WrapKey(NativeLong hSession, Mechanism pMechanism, NativeLong hWrappingKey, NativeLong hKey, byte[] pWrappedKey, LongRef pulWrappedKeyLen);
    public static native int C_UnwrapKey(NativeLong hSession, Mechanism pMechanism, NativeLong hUnwrappingKey, byte[] pWrappedKey, NativeLong ulWrappedKeyLen, Template pTemplate, NativeLong ulAttributeCount, LongRef phKey);
    public static native int C_DeriveKey(NativeLong hSession, Mechanism pMechanism, NativeLong hBaseKey, Template pTemplate, NativeLong ulAttributeCount, LongRef phKey);

	//
	// Random number generation
	//
    public static native int C_SeedRandom(NativeLong hSession, byte[] pSeed, NativeLong ulSeedLen);
    /**
     * Fills the first ulRandomLen bytes of pRandomData, so the array must be at least that long.
     */
    public static native int C_GenerateRandom(NativeLong hSession, byte[] pRandomData, NativeLong ulRandomLen);

	//
	// Parallel function management
	//
    public static native int C_GetFunctionStatus(NativeLong hSession);
    /**
     * Legacy parallel-function call; modules following the standard return
     * CKR_FUNCTION_NOT_PARALLEL.
     */
    public static native int C_CancelFunction(NativeLong hSession);
}
