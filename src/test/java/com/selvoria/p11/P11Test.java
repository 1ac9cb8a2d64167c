/*
 * Tests the PKCS#11 wrapper against SoftHSM2. setUp initializes the module, makes one token and
 * opens a read-write session logged in as user, and the key and crypto tests share that session.
 * Those tests cover sign, verify, encrypt, decrypt, digest, wrap, unwrap, derive and random calls.
 * Init calls return 0 on success, and each operation gets its own init because PKCS#11 ends an
 * operation after its final call. Failures either come back as a CKR return code or are thrown as
 * a P11Exception, which assertCode checks.
 */
package com.selvoria.p11;

import static com.selvoria.p11.CKM.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PKCS#11 layer on SoftHSM2, through P11, SlotList, Slot, Token and P11Session.
 */
public class P11Test {

	/**
	 * Read-write session flags; CKF_SERIAL_SESSION must be set on every session open.
	 */
	static final int RW = SessionInfo.CKF_SERIAL_SESSION | SessionInfo.CKF_RW_SESSION;
	/**
	 * PKCS#11 CKA_VALUE_LEN attribute type, used to give AES and derived keys a length of 16
	 * bytes.
	 */
	static final int CKA_VALUE_LEN = 0x161;

	/**
	 * Module, slot and logged-in session shared by the tests and released in tearDown.
	 */
	static P11 p11;
	static Slot slot;
	static P11Session session;

	@BeforeClass
	public static void setUp() throws Exception {
		SoftHsm.reset();
		p11 = new P11(SoftHsm.library());
		assertEquals(0, p11.initialize(true));
		slot = SoftHsm.initToken(p11, "p11 test");
		session = slot.getToken().openSession(RW);
		assertEquals(0, session.login(P11Session.CKU_USER, SoftHsm.USER_PIN));
	}

	@AfterClass
	public static void tearDown() {
		// Sessions are closed before C_Finalize, which must return 0.
		slot.CloseAllSessions();
		assertEquals(0, p11.finalize(null));
	}

	/**
	 * 1024-bit RSA pair made as session objects without CKA_TOKEN, both halves sharing the given
	 * CKA_ID; element 0 is the public key and element 1 the private one.
	 */
	static Key[] rsaKeyPair(byte[] id) {
		return session.generateKeyPair(new Mechanism(CKM_RSA_PKCS_KEY_PAIR_GEN),
				SoftHsm.template(CKA.CKA_MODULUS_BITS, 1024, CKA.CKA_VERIFY, true, CKA.CKA_ENCRYPT, true, CKA.CKA_ID, id),
				SoftHsm.template(CKA.CKA_SIGN, true, CKA.CKA_DECRYPT, true, CKA.CKA_ID, id, CKA.CKA_LABEL, "rsa"));
	}

	/**
	 * Non-sensitive 16-byte AES key with every AES usage; extractable decides whether its value
	 * can be read back, so tests that call getValue or wrap the key pass true.
	 */
	static SecretKey aesKey(boolean extractable) {
		return (SecretKey) session.generateKey(new Mechanism(CKM_AES_KEY_GEN), SoftHsm.template(CKA_VALUE_LEN, 16,
				CKA.CKA_ENCRYPT, true, CKA.CKA_DECRYPT, true, CKA.CKA_WRAP, true, CKA.CKA_UNWRAP, true,
				CKA.CKA_EXTRACTABLE, extractable, CKA.CKA_SENSITIVE, false, CKA.CKA_DERIVE, true, CKA.CKA_LABEL, "aes"));
	}

	/**
	 * Passes only when call throws P11Exception with the given code; a normal return fails, and
	 * other exceptions propagate.
	 */
	static void assertCode(int ckr, Runnable call) {
		try {
			call.run();
			fail("no P11Exception");
		} catch (P11Exception e) {
			assertEquals(ckr, e.getCKR());
		}
	}

	@Test
	public void moduleAndSlots() {
		SlotList all = p11.getSlots();
		SlotList active = p11.getActiveSlots();
		// SoftHSM2 lists the initialized token plus at least one further slot.
		assertTrue(all.size() >= 2);
		assertTrue(slot.isTokenPresent());
		assertTrue(slot.getInfo().getHardwareVersion().matches("\\d+\\.\\d+"));
		assertEquals("p11 test", slot.getToken().getInfo().getLabel());
		// Looking up a slot by its ID in the active list returns that slot, and an ID no slot has
		// returns null.
		assertEquals(slot.getSlotID(), active.getSlot(slot.getSlotID()).getSlotID());
		assertNull(all.getSlot(-5));
	}

	@Test
	public void tokenAdministration() {
		Slot second = SoftHsm.initToken(p11, "second");
		P11Session ro = second.getToken().openSession(SessionInfo.CKF_SERIAL_SESSION);
		// login returns the wrong-PIN code instead of throwing, and the session stays logged out.
		assertEquals(P11Exception.CKR_PIN_INCORRECT, ro.login(P11Session.CKU_USER, "wrong pin"));
		assertFalse(ro.isLoggedIn());
		assertEquals(0, ro.login(P11Session.CKU_USER, SoftHsm.USER_PIN));
		assertTrue(ro.isLoggedIn());
		// A logged-in read-only session is in the RO user functions state.
		assertEquals(SessionInfo.CKF_RO_USER_FUNCTIONS, ro.getInfo().getState());
		assertEquals(0, ro.logout());
		P11Session rw = second.getToken().openSession(RW);
		// Changing the PIN needs a read-write session, and afterwards the old PIN is refused.
		assertEquals(0, rw.setPIN(SoftHsm.USER_PIN, "33334444"));
		assertEquals(P11Exception.CKR_PIN_INCORRECT, rw.login(P11Session.CKU_USER, SoftHsm.USER_PIN));
		assertEquals(0, rw.login(P11Session.CKU_USER, "33334444"));
		assertEquals(0, ro.close());
		assertFalse(ro.isOpen());
		// Closing all sessions of the slot invalidates rw too, so its logout returns
		// CKR_SESSION_HANDLE_INVALID.
		assertEquals(0, second.CloseAllSessions());
		assertEquals(P11Exception.CKR_SESSION_HANDLE_INVALID, rw.logout());
		// re-initialize with the byte[] form: the token gets its new label
		assertEquals(0, second.initToken(SoftHsm.SO_PIN.getBytes(), "renamed".getBytes()));
		assertEquals("renamed", second.getToken().getInfo().getLabel());
	}

	@Test
	public void mechanisms() {
		MechanismList list = slot.getToken().getMechanismList();
		// findMechanism looks up the token's mechanism list by type and returns null for a type
		// the module doesn't list.
		MechanismInfo rsa = list.findMechanism(CKM_RSA_PKCS);
		assertTrue((rsa.getFlags() & MechanismInfo.CKF_SIGN) != 0);
		assertEquals("CKM_RSA_PKCS", rsa.getMechanismName());
		// toString starts with the mechanism name and an opening parenthesis.
		assertTrue(list.findMechanism(CKM_SHA256).toString().startsWith("CKM_SHA256 ("));
		assertNull(list.findMechanism(0x7FFF0000));
	}

	@Test
	public void objects() throws Exception {
		P11ObjectCollection objects = session.getObjects();
		// An attribute the data object lacks reads as null rather than throwing.
		Data data = (Data) objects.create(SoftHsm.template(CKA.CKA_CLASS, P11Object.CKO_DATA, CKA.CKA_LABEL, "note",
				CKA.CKA_APPLICATION, "app", CKA.CKA_VALUE, "payload".getBytes()));
		assertArrayEquals("payload".getBytes(), data.getValue());
		assertNull(data.getAttributes().get(CKA.CKA_MODULUS));
		// A label set through the attribute collection is seen by getLabel.
		data.getAttributes().set(CKA.CKA_LABEL, new P11Attribute(CKA.CKA_LABEL, "renamed"));
		assertEquals("renamed", data.getLabel());
		// The copy keeps the source's other attributes and applies the template, here a new label.
		P11Object copy = data.Copy(SoftHsm.template(CKA.CKA_LABEL, "copy"));
		assertEquals("copy", copy.getAttributes().get(CKA.CKA_LABEL).getValueStr());

		byte[] der = "DER bytes of a certificate".getBytes();
		// The certificate value is plain bytes, and the object is created without parseable DER.
		X509Certificate cert = (X509Certificate) objects.create(SoftHsm.template(CKA.CKA_CLASS, P11Object.CKO_CERTIFICATE,
				CKA.CKA_CERTIFICATE_TYPE, Certificate.CKC_X_509, CKA.CKA_ID, new byte[] { 7 }, CKA.CKA_LABEL, "cert",
				CKA.CKA_SUBJECT, new byte[] { 0x30, 0 }, CKA.CKA_VALUE, der, CKA.CKA_SERIAL_NUMBER, new byte[] { 2, 1, 5 }));

		List<P11Attribute> dataClass = SoftHsm.template(CKA.CKA_CLASS, P11Object.CKO_DATA);
		// Two data objects now exist, the original and its copy; the second argument caps how many
		// are returned.
		assertEquals(2, objects.find(dataClass, 10).size());
		assertEquals(1, objects.find(dataClass, 1).size());
		List<P11Attribute> byLabel = SoftHsm.template(CKA.CKA_LABEL, "cert");
		// The single-result find returns a match or null.
		assertEquals(cert.getHandle(), objects.find(byLabel).getHandle());
		assertNull(objects.find(SoftHsm.template(CKA.CKA_LABEL, "nothing")));
		assertEquals(0, objects.destroy(cert));
		assertNull(objects.find(byLabel));
		// Destroying the same handle again returns CKR_OBJECT_HANDLE_INVALID.
		assertEquals(P11Exception.CKR_OBJECT_HANDLE_INVALID, objects.destroy(cert));
	}

	@Test
	public void keys() {
		// An extractable AES key's value reads back as 16 bytes, matching CKA_VALUE_LEN.
		assertEquals(16, aesKey(true).getValue().length);

		Key[] pair = rsaKeyPair(new byte[] { 1 });
		RSAPublicKey pub = (RSAPublicKey) pair[0];
		RSAPrivateKey pri = (RSAPrivateKey) pair[1];
		assertEquals(1024, pub.getModulusBit());
		// Equal moduli show the two keys are halves of one pair.
		assertArrayEquals(pub.getModulus(), pri.getModulus());
	}

	@Test
	public void signAndVerify() {
		Key[] pair = rsaKeyPair(new byte[] { 2 });
		byte[] data = "data to sign".getBytes();
		// One-part signing first; signInit is repeated before the multi-part run because the final
		// step ends the operation.
		assertEquals(0, session.signInit(new Mechanism(CKM_SHA256_RSA_PKCS), pair[1]));
		byte[] one = session.sign(data);
		assertEquals(0, session.signInit(new Mechanism(CKM_SHA256_RSA_PKCS), pair[1]));
		assertEquals(0, session.signUpdate("data to ".getBytes()));
		assertEquals(0, session.signUpdate("sign".getBytes()));
		// PKCS#1 v1.5 RSA signing is deterministic, so splitting the data into "data to " and
		// "sign" gives the same signature bytes.
		assertArrayEquals(one, session.signFinal());
		assertEquals(0, session.verifyInit(new Mechanism(CKM_SHA256_RSA_PKCS), pair[0]));
		assertEquals(0, session.verify(data, one));
		assertEquals(0, session.verifyInit(new Mechanism(CKM_SHA256_RSA_PKCS), pair[0]));
		assertEquals(0, session.verifyUpdate(data));
		assertEquals(0, session.verifyFinal(one));
		// Flipping one bit of byte 5 must make verification return CKR_SIGNATURE_INVALID.
		one[5] ^= 1;
		assertEquals(0, session.verifyInit(new Mechanism(CKM_SHA256_RSA_PKCS), pair[0]));
		assertEquals(P11Exception.CKR_SIGNATURE_INVALID, session.verify(data, one));
	}

	@Test
	public void encryptAndDecrypt() {
		SecretKey aes = aesKey(false);
		// 32 bytes are two AES blocks, so ECB without padding takes them in two 16-byte updates
		// and encryptFinal returns nothing.
		byte[] plain = "0123456789abcdef0123456789ABCDEF".getBytes();
		assertEquals(0, session.encryptInit(new Mechanism(CKM_AES_ECB), aes));
		byte[] cipher = session.encrypt(plain);
		assertEquals(0, session.encryptInit(new Mechanism(CKM_AES_ECB), aes));
		byte[] part1 = session.encryptUpdate(Arrays.copyOf(plain, 16));
		byte[] part2 = session.encryptUpdate(Arrays.copyOfRange(plain, 16, 32));
		assertEquals(0, session.encryptFinal().length);
		assertArrayEquals(cipher, concat(part1, part2));
		assertEquals(0, session.decryptInit(new Mechanism(CKM_AES_ECB), aes));
		assertArrayEquals(plain, session.decrypt(cipher));
		assertEquals(0, session.decryptInit(new Mechanism(CKM_AES_ECB), aes));
		byte[] plain1 = session.decryptUpdate(Arrays.copyOf(cipher, 16));
		byte[] plain2 = session.decryptUpdate(Arrays.copyOfRange(cipher, 16, 32));
		assertArrayEquals(plain, concat(concat(plain1, plain2), session.decryptFinal()));
		assertEquals(0, session.decryptInit(new Mechanism(CKM_AES_ECB), aes));
		// Five bytes are not a whole block, so decrypt reports CKR_ENCRYPTED_DATA_LEN_RANGE.
		assertCode(P11Exception.CKR_ENCRYPTED_DATA_LEN_RANGE, () -> session.decrypt(new byte[5]));
		// the dual-function updates reach the module, which does not implement them
		assertCode(P11Exception.CKR_FUNCTION_NOT_SUPPORTED, () -> session.decryptDigestUpdate(cipher));
	}

	@Test
	public void digest() throws Exception {
		byte[] data = "digest me".getBytes();
		byte[] expected = MessageDigest.getInstance("SHA-256").digest(data);
		assertEquals(0, session.digestInit(new Mechanism(CKM_SHA256)));
		assertArrayEquals(expected, session.digest(data));
		assertEquals(0, session.digestInit(new Mechanism(CKM_SHA256)));
		assertEquals(0, session.digestUpdate("digest ".getBytes()));
		assertEquals(0, session.digestUpdate("me".getBytes()));
		assertArrayEquals(expected, session.digestFinal());
		SecretKey aes = aesKey(true);
		assertEquals(0, session.digestInit(new Mechanism(CKM_SHA256)));
		// digestKey feeds the key value into the running digest, so the result equals SHA-256 of
		// the 16 key bytes; the key is extractable so the expected value can be computed.
		session.digestKey(aes);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(aes.getValue()), session.digestFinal());
	}

	@Test
	public void wrapUnwrapDerive() {
		SecretKey kek = aesKey(false);
		SecretKey key = aesKey(true);
		// AES key wrap adds one 8-byte block, so 16 key bytes wrap to 24.
		byte[] wrapped = session.wrapKey(new Mechanism(CKM_AES_KEY_WRAP), kek, key);
		assertEquals(24, wrapped.length);
		// The template supplies class and key type, which the wrapped bytes don't carry, and
		// extractable non-sensitive settings let the value be compared.
		SecretKey unwrapped = (SecretKey) session.unwrapKey(new Mechanism(CKM_AES_KEY_WRAP), kek, wrapped,
				SoftHsm.template(CKA.CKA_CLASS, P11Object.CKO_SECRET_KEY, CKA.CKA_KEY_TYPE, Key.CKK_AES,
						CKA.CKA_EXTRACTABLE, true, CKA.CKA_SENSITIVE, false));
		assertArrayEquals(key.getValue(), unwrapped.getValue());
		// Seven bytes can't be a wrapped AES key, so unwrap throws CKR_WRAPPED_KEY_LEN_RANGE.
		assertCode(P11Exception.CKR_WRAPPED_KEY_LEN_RANGE, () -> session.unwrapKey(new Mechanism(CKM_AES_KEY_WRAP), kek,
				new byte[7], SoftHsm.template(CKA.CKA_CLASS, P11Object.CKO_SECRET_KEY, CKA.CKA_KEY_TYPE, Key.CKK_AES)));

		// the derived key is the data encrypted with the base key
		byte[] data = "0123456789abcdef".getBytes();
		// The mechanism parameter holds a pointer to 16 native bytes and their length.
		StringData param = new StringData();
		param.pData = new Memory(16);
		param.pData.write(0, data, 0, 16);
		param.ulLen = new NativeLong(16);
		SecretKey derived = (SecretKey) session.deriveKey(new Mechanism(CKM_AES_ECB_ENCRYPT_DATA, param), key,
				SoftHsm.template(CKA.CKA_CLASS, P11Object.CKO_SECRET_KEY, CKA.CKA_KEY_TYPE, Key.CKK_GENERIC_SECRET, CKA_VALUE_LEN, 16,
						CKA.CKA_SENSITIVE, false, CKA.CKA_EXTRACTABLE, true));
		assertEquals(0, session.encryptInit(new Mechanism(CKM_AES_ECB), key));
		assertArrayEquals(session.encrypt(data), derived.getValue());
	}

	@Test
	public void random() {
		assertEquals(32, session.generateRandom(32).length);
		// Two 16-byte draws must differ, and seeding is accepted with 0.
		assertFalse(Arrays.equals(session.generateRandom(16), session.generateRandom(16)));
		assertEquals(0, session.seedRandom("seed".getBytes()));
	}

	@Test
	public void errorsAndNames() {
		// Vendor-defined codes map to names too.
		assertEquals("ERACOM_PTK_ACCESS_DENIED", P11Exception.errorToString(0x80000102));
		// An unknown class falls back to the plain type name.
		assertEquals("P11Object", P11Object.classToString(0x99));
		// 5 is 0x1 | 0x4, so the string joins the two set flag names with '|'.
		assertEquals("CKF_TOKEN_PRESENT|CKF_HW_SLOT", SlotInfo.flagsToString(5));
		// Reading an attribute through handles that name no open session throws
		// CKR_SESSION_HANDLE_INVALID.
		assertCode(P11Exception.CKR_SESSION_HANDLE_INVALID, () -> new AttributeCollection(0, 9999).get(CKA.CKA_CLASS));
	}

	/** CK_KEY_DERIVATION_STRING_DATA */
	public static class StringData extends Structure {
		public Pointer pData;
		public NativeLong ulLen;

		/**
		 * JNA lays out the fields in this order, which must match the C struct: pointer first,
		 * then length.
		 */
		protected List<String> getFieldOrder() {
			return Arrays.asList("pData", "ulLen");
		}
	}

	/**
	 * Returns a followed by b in a new array.
	 */
	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
