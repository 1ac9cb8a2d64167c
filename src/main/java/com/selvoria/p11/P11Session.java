package com.selvoria.p11;

import com.sun.jna.Pointer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps one PKCS#11 session handle; every operation forwards hSession to the native layer, and
 * multi-part calls depend on the matching init having been called on this same session.
 */
public class P11Session {

	/** So Type */
	public static final int CKU_SO = 0x00000000;
	/** User Type */
	public static final int CKU_USER = 0x00000001;
	/** Context Specific */
	public static final int CKU_CONTEXT_SPECIFIC = 0x00000002;

	/**
	 * Maps the CKU_ constant values to their names so userTypeToString can print them.
	 */
	private static final Map<Integer, String> I2S = Wrapper.classToMap(P11Session.class);

	public static final String userTypeToString(int cku) {
		return Wrapper.integerToString(I2S, "", cku);
	}

	private int hSession;

	private Token token;

	/**
	 * Set only by a successful close(); nothing here stops calls on the handle after that.
	 */
	private boolean closed = false;
	
	private P11ObjectCollection objects;

	/**
	 * Opens a session between an application and a token in a particular slot.
	 * 
	 * @param token
	 * @param flags
	 *            Indicates the type of session desired. Either
	 *            0x00000004(serial session) or 0x00000004|0x00000002(serial
	 *            session|read/write session).
	 * @param application
	 *            Pointer to an application-defined structure. -- So not used by
	 *            pkcs11 spec.
	 * @param notify
	 */
	P11Session(Token token, int flags, Pointer application, NotifyCallback notify) {
		// The token is stored first because the retry path below may replace its slot.
		this.token = token;
		LongRef session = new LongRef();
		int nRes = Wrapper.OpenSession(token.getSlot().getSlotID(), flags, application, notify, session);
		// CKR_SLOT_ID_INVALID is handled on its own: the slot list is reloaded and the session is
		// opened once more before giving up.
		if (nRes == P11Exception.CKR_SLOT_ID_INVALID) {
			// Slot id no longer valid: reload the slot list and retry with the first slot
			System.out.println("Underlying PKCS#11 bug: Slot id no more valid " + token.getSlot().getSlotID());
			// Only slots with a token are listed, so the retry uses the first slot that currently
			// holds a token.
			long[] slots = EnhancedWrapper.GetSlotList(true);
			System.out.println("New Slots found: " + slots.length);
			SlotList slotList = new SlotList(slots);
			// With an empty list there is nothing to retry on, so the original error code is
			// thrown.
			if (slotList.size() <= 0) {
				System.out.println("No Slots found");
				throw new P11Exception(nRes);
			}
			Slot slotFound = slotList.get(0);
			// The token is moved to the new slot for good, so later calls such as getSlot and
			// getMechanismList use the new ID even if the second open fails.
			token.setSlot(slotFound);
			System.out.println("New Slots Set");
			nRes = Wrapper.OpenSession(token.getSlot().getSlotID(), flags, application, notify, session);
			// There is no second retry: any failure now is thrown.
			if (nRes != Wrapper.CKR_OK) {
				throw new P11Exception(nRes);
			}
		} else if (nRes != Wrapper.CKR_OK) {
			throw new P11Exception(nRes);
		}
		// The handle is read only after a successful open, so a thrown constructor never leaves a
		// half-built session behind.
		hSession = session.val();

		// The object collection is bound to this handle and is built once per session.
		objects = new P11ObjectCollection(hSession);
	}

	public Token getToken() {
		return token;
	}

	/**
	 * Each call queries the token again through a new SessionInfo, so the answer reflects logins
	 * or logouts made elsewhere.
	 */
	public boolean isLoggedIn() {
		return getInfo().isLoggedIn();
	}

	public boolean isOpen(){
		return !closed;
	}
	
	/**
	 * All objects derived from cryptoki P11Object.
	 * @return
	 */
	public P11ObjectCollection getObjects(){
		return objects;
	}
	
	/**
	 * This function obtains information about a particular session.
	 * 
	 * @return
	 */
	public SessionInfo getInfo() {
		// Built fresh on every call; it throws P11Exception if the query fails.
		return new SessionInfo(hSession);
	}

	/**
	 * This function closes a session between an application and a token.
	 * 
	 * @return
	 */
	public int close() {
		// On failure the code is returned and closed stays false, so isOpen() still reports true
		// and close may be tried again.
		int nRes = Wrapper.CloseSession(hSession);
		if (nRes != Wrapper.CKR_OK)
			return nRes;
		
		closed = true;
		return Wrapper.CKR_OK;
	}

	/**
	 * This function modifies the PIN of the user that is currently logged in,
	 * or the CKU_USER PIN if the session is not logged in. ReadWrite session
	 * required.
	 * 
	 * @param oldPin
	 * @param newPin
	 * @return
	 */
	public int setPIN(String oldPin, String newPin) {
		// Both PINs are encoded as UTF-8 before the native call; the byte[] overload skips this
		// step.
		byte[] boldpin = null;
		byte[] bnewpin = null;
		try {
			boldpin = oldPin.getBytes("UTF-8");
			bnewpin = newPin.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// A failed encoding gives CKR_ARGUMENTS_BAD rather than an exception, matching login and initPIN.
			return P11Exception.CKR_ARGUMENTS_BAD;
		}
		return Wrapper.SetPIN(hSession, boldpin, bnewpin);
	}

	/**
	 * This function modifies the PIN of the user that is currently logged in,
	 * or the CKU_USER PIN if the session is not logged in. ReadWrite session
	 * required.
	 * 
	 * @param oldPin
	 * @param newPin
	 * @return
	 */
	public int setPIN(byte[] oldPin, byte[] newPin) {
		return Wrapper.SetPIN(hSession, oldPin, newPin);
	}
	
	/**
	 * This function logs a user into a token.
	 * 
	 * @param userType
	 *            The user type. Valid value are CKU_SO, CKU_USER or
	 *            CKU_CONTEXT_SPECIFIC.
	 * @param pin
	 *            Pin of normal user.
	 */
	public int login(int userType, String pin) {
		try {
			// A null pin throws NullPointerException here instead of returning an error code.
			return Wrapper.Login(hSession, userType, pin.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return P11Exception.CKR_ARGUMENTS_BAD;
		}
	}

	/**
	 * This function logs a user into a token.
	 * 
	 * @param userType
	 *            The user type. Valid value are CKU_SO, CKU_USER or
	 *            CKU_CONTEXT_SPECIFIC.
	 * @param pin
	 *            Pin of normal user.
	 */
	public int login(int userType, byte[] pin) {
		return Wrapper.Login(hSession, userType, pin);
	}

	/**
	 * This function logs a user out from a token.
	 * 
	 * @return
	 */
	public int logout() {
		return Wrapper.Logout(hSession);
	}

	/**
	 * Encodes the PIN as UTF-8; if that fails it prints the stack trace and returns CKR_ARGUMENTS_BAD.
	 */
	public int initPIN(String pin) {
		try {
			return Wrapper.InitPIN(hSession, pin.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return P11Exception.CKR_ARGUMENTS_BAD;
		}
	}

	public int initPIN(byte[] pin) {
		return Wrapper.InitPIN(hSession, pin);
	}

	/**
	 * This function initializes a signature operation, where the signature will
	 * be an appendix to the data, and plaintext cannot be recovered from the
	 * signature.
	 * 
	 * @param mech
	 *            The signature mechanism.
	 * @param key
	 *            the key to generate the signature.
	 * @return If the operation failed, etc errors are:<br>
	 *         CKR_DEVICE_ERROR<br>
	 *         CKR_TOKEN_NOT_PRESENT<br>
	 *         CKR_FUNCTION_REJECTED
	 */
	public int signInit(Mechanism mech, Key key) {
		return Wrapper.SignInit(hSession, mech, key.getHandle());
	}

	/**
	 * A incremental, multi-part algorithm for signing. Errors are:<br>
	 * CKR_DEVICE_ERROR<br>
	 * CKR_TOKEN_NOT_PRESENT
	 * 
	 * @param data
	 * @return
	 */
	public int signUpdate(byte[] data) {
		return Wrapper.SignUpdate(hSession, data);
	}

	/**
	 * This function signs the data with the previously initialized key.
	 * 
	 * @param data
	 * @return The signature.
	 */
	public byte[] sign(byte[] data) {
		// One-shot call; it needs a prior signInit on this session.
		return EnhancedWrapper.Sign(hSession, data);
	}

	/**
	 * @return
	 */
	public byte[] signFinal() {
		// Ends a signInit/signUpdate sequence and returns the full signature.
		return EnhancedWrapper.SignFinal(hSession);
	}

	/**
	 * This function initializes a signature operation, where the data can be
	 * recovered from the signature.
	 * 
	 * @param mech
	 *            The signature mechanism.
	 * @param key
	 *            the key to sign the data.If the operation failed, etc errors
	 *            are:<br>
	 *            CKR_DEVICE_ERROR<br>
	 *            CKR_TOKEN_NOT_PRESENT<br>
	 *            CKR_FUNCTION_REJECTED
	 * @return
	 */
	public int signRecoverInit(Mechanism mech, Key key) {
		return Wrapper.SignRecoverInit(hSession, mech, key.getHandle());
	}

	/**
	 * This function signs the data in a way that it can be recovered from the
	 * signature.
	 * 
	 * @param data
	 * @return Signed and recovered data.
	 */
	public byte[] signRecover(byte[] data) {
		return EnhancedWrapper.SignRecover(hSession, data);
	}

	/**
	 * This function initializes an encryption operation.
	 * 
	 * @param mech
	 *            The encryption mechanism.
	 * @param key
	 *            The key used for encryption.
	 * @return
	 */
	public int encryptInit(Mechanism mech, Key key) {
		return Wrapper.EncryptInit(hSession, mech, key.getHandle());
	}

	/**
	 * This is a one-shot encryption function. This function is called after
	 * EncryptInit() is called.If the function does not successfully complete,
	 * it returns one of the following error values:<br>
	 * CKR_DATA_LEN_RANGE<br>
	 * CKR_DEVICE_ERROR<br>
	 * CKR_FUNCTION_CANCELED<br>
	 * CKR_MECHANISM_INVALID<br>
	 * CKR_OPERATION_NOT_INITIALIZED<br>
	 * CKR_TOKEN_NOT_PRESENT<br>
	 * 
	 * @param data
	 *            The data to be encrypted.
	 * @return The encrypted data.
	 */
	public byte[] encrypt(byte[] data) {
		// One-shot call; it needs a prior encryptInit on this session.
		return EnhancedWrapper.Encrypt(hSession, data);
	}

	/**
	 * Terminate ongoing encryption operation.
	 * 
	 * @return
	 */
	public byte[] encryptFinal() {
		return EnhancedWrapper.EncryptFinal(hSession);
	}

	/**
	 * One part of a multi-part encryption; the output for each part is returned right away, and
	 * encryptFinal returns whatever is left.
	 */
	public byte[] encryptUpdate(byte[] data) {
		return EnhancedWrapper.EncryptUpdate(hSession, data);
	}

	/**
	 * This function initializes a verification operation, where the signature
	 * is an appendix to the data, and plaintext cannot cannot be recovered from
	 * the signature.
	 * 
	 * @param mech
	 *            The signature mechanism.
	 * @param key
	 *            the key to verify the signature.<br>
	 *            If the operation failed, etc errors are:<br>
	 *            CKR_DEVICE_ERROR<br>
	 *            CKR_TOKEN_NOT_PRESENT<br>
	 *            CKR_FUNCTION_REJECTED
	 * @return
	 */
	public int verifyInit(Mechanism mech, Key key) {
		return Wrapper.VerifyInit(hSession, mech, key.getHandle());
	}

	/**
	 * This function continues a multiple-part verification operation, where the
	 * signature is an appendix to the data, and plaintext cannot be recovered
	 * from the signature.
	 * 
	 * @param data
	 * @return
	 */
	public int verifyUpdate(byte[] data) {
		return Wrapper.VerifyUpdate(hSession, data);
	}

	/**
	 * This is a one-shot verification function. This function is called after
	 * VerifyInit() is called. If a correct signature is specified to use,
	 * CKR_OK is returned. Use of an altered or corrupt signature results in the
	 * return of CKR_SIGNATURE_INVALID.
	 * 
	 * @param data
	 * @param signature
	 * @return
	 */
	public int verify(byte[] data, byte[] signature) {
		return Wrapper.Verify(hSession, data, signature);
	}

	/**
	 * This function finishes a multiple-part verification operation, checking
	 * the supplied signature. If a correct signature is specified to use,
	 * CKR_OK is returned. Use of an altered or corrupt signature results in the
	 * return of CKR_SIGNATURE_INVALID.
	 * 
	 * @param signature
	 * @return
	 */
	public int verifyFinal(byte[] signature) {
		return Wrapper.VerifyFinal(hSession, signature);
	}

	/**
	 * This function initializes verification operation, where the signature is
	 * supplied instead of the data, and plaintext can be recovered from the
	 * signature
	 * 
	 * @param mech
	 *            The signature mechanism. CKM_RSA_PKCS is an example of this
	 *            mechanism.
	 * @param key
	 *            The key to be used to apply signature.
	 * @return If the operation succeeds, CKR_OK is returned.
	 */
	public int verifyRecoverInit(Mechanism mech, Key key) {
		return Wrapper.VerifyRecoverInit(hSession, mech, key.getHandle());
	}

	/**
	 * 
	 * This is a one-shot verification function, where the data is recovered
	 * from the signature.
	 * 
	 * @param data
	 *            Pointer to output buffer.
	 * @param signature
	 *            The signed byte string.
	 * @return The PKCS#11 return value.
	 */
	public int verifyRecover(byte[] data, byte[] signature) {
		// The recovered length goes into dataLen and is then dropped, so callers cannot tell from
		// here how many bytes of data were filled; data must be large enough for the result.
		LongRef dataLen = new LongRef();
		return Wrapper.VerifyRecover(hSession, signature, data, dataLen);
	}

	/**
	 * This function initializes a digest algorithm (hash algorithm to be
	 * correct).
	 * 
	 * @param mech
	 *            The digest mechanism.
	 * @return .If the operation failed, etc errors are:<br>
	 *         CKR_DEVICE_ERROR<br>
	 *         CKR_TOKEN_NOT_PRESENT<br>
	 *         CKR_FUNCTION_REJECTED
	 */
	public int digestInit(Mechanism mech) {
		return Wrapper.DigestInit(hSession, mech);
	}

	/**
	 * This is a one-shot digest algorithm (hash algorithm to be correct). It is
	 * valid only if there is no ongoing digest operation.
	 * 
	 * @param data
	 *            The data to be digested.
	 * @return The resulting message digest.
	 */
	public byte[] digest(byte[] data) {
		// One-shot call; it needs a prior digestInit on this session.
		return EnhancedWrapper.Digest(hSession, data);
	}

	/**
	 * Terminate ongoing digest operation.
	 * 
	 * @return
	 */
	public byte[] digestFinal() {
		return EnhancedWrapper.DigestFinal(hSession);
	}

	/**
	 * This function continues a multiple-part digest algorithm, also called
	 * hash algorithm.
	 * 
	 * @param data
	 * @return
	 */
	public int digestUpdate(byte[] data) {
		return Wrapper.DigestUpdate(hSession, data);
	}

	/**
	 * This function continues a multiple-part digest operation by digesting
	 * the value of a key.
	 * 
	 * @param key
	 *            The key to be digested.
	 */
	public void digestKey(Key key) {
		// No result code is returned; any failure is reported by EnhancedWrapper.
		EnhancedWrapper.DigestKey(hSession, key.getHandle());
	}

	/**
	 * This function continues a multiple-part encryption and digesting
	 * operation.
	 * 
	 * @param data
	 *            The data to be digested and encrypted.
	 * @param key
	 *            Not used.
	 * @return The encrypted data
	 */
	public byte[] digestEncryptUpdate(byte[] data, Key key) {
		// The key argument is accepted but never passed on.
		return EnhancedWrapper.DigestEncryptUpdate(hSession, data);
	}

	/**
	 * This function initializes a decryption operation.
	 * 
	 * @param mech
	 *            The mechanism for decryption.
	 * @param key
	 *            The key needed to decrpyt the data.
	 * @return If decryption is unsuccessful, the following errors are returned:<br>
	 *         CKR_DEVICE_ERROR<br> CKR_TOKEN_NOT_PRESENT<br>
	 *         CKR_MECHANISM_INVALID<br>
	 * 
	 */
	public int decryptInit(Mechanism mech, Key key) {
		return Wrapper.DecryptInit(hSession, mech, key.getHandle());
	}

	/**
	 * This is a one-shot decryption function. This function is called after
	 * DecryptInit() is called.
	 * 
	 * @param data
	 *            The data to be decrypted
	 * @return The decrypted data
	 */
	public byte[] decrypt(byte[] data) {
		return EnhancedWrapper.Decrypt(hSession, data);
	}

	/**
	 * This function derives a key from a base key, creating a new key object.
	 * 
	 * @param mechanism
	 *            Pointer to a mechanism type.
	 * @param baseKey
	 *            Object handle of base key.
	 * @param template
	 *            Pointer to a template for the new key.
	 * @return New key derived from the base key.
	 */
	public Key deriveKey(Mechanism mechanism, Key baseKey, ArrayList<P11Attribute> template) {

		// The template is copied into an array in list order, since the native call takes an
		// array.
		P11Attribute[] attrs = new P11Attribute[template.size()];
		template.toArray(attrs);

		int hKey = EnhancedWrapper.DeriveKey(hSession, mechanism, baseKey.getHandle(), attrs);
		// The cast assumes the new handle is a key object; the class P11Object.Create picks for it
		// must be a Key subclass.
		return (Key) P11Object.Create(hSession, hKey);
	}

	/**
	 * This function continues a multiple-part decryption operation.
	 * 
	 * @param data
	 *            The encrypted data part.
	 * @return The decrypted data part
	 */
	public byte[] decryptUpdate(byte[] data) {
		return EnhancedWrapper.DecryptUpdate(hSession, data);
	}

	/**
	 * 
	 * @return The decrypted data
	 */
	public byte[] decryptFinal() {
		return EnhancedWrapper.DecryptFinal(hSession);
	}

	/**
	 * This function continues a multiple-part decryption and digesting
	 * operation.
	 * 
	 * @param data
	 *            The encrypted data to be decrypted.
	 * @return
	 */
	public byte[] decryptDigestUpdate(byte[] data) {
		return EnhancedWrapper.DecryptDigestUpdate(hSession, data);
	}

	/**
	 * This function continues a multiple-part decryption and verification
	 * operation.
	 * 
	 * @param data
	 * @return The decrypted data
	 */
	public byte[] decryptVerifyUpdate(byte[] data) {
		return EnhancedWrapper.DecryptVerifyUpdate(hSession, data);
	}

	/**
	 * This function continues a multiple-part combined signature and encryption
	 * operation.
	 * 
	 * @param data
	 * @return
	 */
	public byte[] signEncryptUpdate(byte[] data) {
		return EnhancedWrapper.SignEncryptUpdate(hSession, data);
	}

	/**
	 * This function wraps (i.e., encrypts) a private or secret key. The key to
	 * be wrapped must have the CKA_EXTRACTABLE flag set to TRUE.
	 * 
	 * @param mech
	 *            Type of step to perform.
	 * @param wrappingKey
	 *            Wrapping key.
	 * @param keyToWrap
	 *            Key to be wrapped.
	 * @return The wrapped key.
	 */
	public byte[] wrapKey(Mechanism mech, Key wrappingKey, Key keyToWrap) {
		return EnhancedWrapper.WrapKey(hSession, mech, wrappingKey.getHandle(), keyToWrap.getHandle());
	}

	/**
	 * This function unwraps a wrapped key, creating a new key object.
	 * 
	 * @param mech
	 *            Address of mechanism.
	 * @param unwrappingKey
	 *            Key to be used to unwrap.
	 * @param wrappedKey
	 *            Pointer to encrypted key.
	 * @param attList
	 *            Attribute list for new key.
	 * @return New key unwrapped.
	 */
	public Key unwrapKey(Mechanism mech, Key unwrappingKey, byte[] wrappedKey, ArrayList<P11Attribute> attList) {

		// Attributes go to the native call in list order; an empty list passes an empty template.
		P11Attribute[] attrs = new P11Attribute[attList.size()];
		attList.toArray(attrs);

		// The new key is created in this session, so its handle is only valid while the session
		// stays open.
		int hKey = EnhancedWrapper.UnwrapKey(hSession, mech, unwrappingKey.getHandle(), wrappedKey, attrs);
		return (Key) P11Object.Create(hSession, hKey);
	}

	/**
	 * This function generates a secret key, creating a new key object.
	 * 
	 * @param mech
	 *            Address of the mechanism to be used in the key generation.
	 * @param attList
	 *            Key's attributes.
	 * @return
	 */
	public Key generateKey(Mechanism mech, ArrayList<P11Attribute> attList) {
		// Copies the attribute list into an array in list order for the native call.
		P11Attribute[] attrs = new P11Attribute[attList.size()];
		attList.toArray(attrs);

		int hKey = EnhancedWrapper.GenerateKey(hSession, mech, attrs);
		return (Key) P11Object.Create(hSession, hKey);
	}

	/**
	 * This function generates a public/private key pair, creating new key
	 * objects.
	 * 
	 * @param mech
	 *            Address of the mechanism to be used in the key pair generation
	 * @param attListPub
	 *            The public key's attributes.
	 * @param attListPri
	 *            The private key's attributes.
	 * 
	 * @return
	 */
	public Key[] generateKeyPair(Mechanism mech, ArrayList<P11Attribute> attListPub, ArrayList<P11Attribute> attListPri) {

		// Both handles are filled in by the native call and read only after it returns CKR_OK.
		LongRef hPubKey = new LongRef();
		LongRef hPriKey = new LongRef();
		int nRes = Wrapper.CKR_OK;

		P11Attribute[] attrsPub = new P11Attribute[attListPub.size()];
		attListPub.toArray(attrsPub);
		
		P11Attribute[] attrsPri = new P11Attribute[attListPri.size()];
		attListPri.toArray(attrsPri);
		
		nRes = Wrapper.GenerateKeyPair(hSession, mech, attrsPub, attrsPri, hPubKey, hPriKey);
		// Unlike most methods here, a failure is thrown instead of returned as a code.
		if (nRes != Wrapper.CKR_OK) {
			throw new P11Exception(nRes);
		}
		
		// The order is fixed: index 0 holds the public key and index 1 the private key.
		Key[] keys = new Key[2];
		keys[0] = (Key)P11Object.Create(hSession, hPubKey.val());
		keys[1] = (Key)P11Object.Create(hSession, hPriKey.val());
		return keys;
	}

	/**
	 * This function generates random data.
	 * 
	 * @param len
	 * @return Random data generated.
	 */
	public byte[] generateRandom(int len) {
		// len is the number of random bytes requested.
		return EnhancedWrapper.GenerateRandom(hSession, len);
	}

	/**
	 * 
	 * @return The function status.
	 */
	public int getFunctionStatus() {
		return Wrapper.GetFunctionStatus(hSession);
	}

	/**
	 * This function obtains the current cryptographic operations state of a
	 * session. This is used to save the current state of a cryptographic
	 * operation in a session.
	 * 
	 * @return An array that contains the state bytes returned by the function.
	 *         Some output values may be encrypted.
	 */
	public byte[] getOperationState() {
		return EnhancedWrapper.GetOperationState(hSession);
	}

	/**
	 * This function mixes additional seed material into the token's random
	 * number generator.
	 * 
	 * @param seed
	 *            The seed material.
	 * @return
	 */
	public int seedRandom(byte[] seed) {
		return Wrapper.SeedRandom(hSession, seed);
	}

	/**
	 * This function restores the cryptographic operations state of a
	 * session, as obtained by getOperationState().
	 * 
	 * @param data
	 * @param encKey
	 * @param autKey
	 * @return
	 */
	public int setOperationState(byte[] data, Key encKey, Key autKey) {
		// Both keys are dereferenced for their handles, so neither may be null.
		return Wrapper.SetOperationState(hSession, data, encKey.getHandle(), autKey.getHandle());
	}
}
