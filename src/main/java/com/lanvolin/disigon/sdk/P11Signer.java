/*
 * Signer backed by a PKCS#11 module: the constructor loads and initializes the library, setSlot
 * opens a session on a token, and login authenticates the user on it. Every engine from
 * getSignatureEngine shares that one session, so setSlot must come before login, signing, logout
 * or close, which all use it. finalize releases the module when the object is collected.
 */
package com.lanvolin.disigon.sdk;

import com.selvoria.p11.P11;
import com.selvoria.p11.P11Exception;
import com.selvoria.p11.P11Session;
import com.selvoria.p11.SessionInfo;
import com.selvoria.p11.Slot;
import com.selvoria.p11.SlotList;

import java.io.FileOutputStream;
import java.io.IOException;

import org.spongycastle.cert.X509CertificateHolder;

public class P11Signer extends DisigonSigner {

	private P11 p11;
	private P11Session session;
	private Slot slot;

	public P11Signer(String cryptokiPath) throws IOException, P11Exception {
		p11 = new P11(cryptokiPath);
		// Any return code other than CKR_OK aborts construction, so an instance always holds an
		// initialized module.
		int rc = p11.initialize(true);

		if (rc != P11Exception.CKR_OK)
			throw new P11Exception(rc);
	}

	@Override
	public void open() throws SignatureException {

	}

	/**
	 * return Slot Count or Active slot count
	 * 
	 * @param active
	 * @return
	 * @throws SignatureException
	 */
	public int getSlotsCount(boolean active) throws SignatureException {
		// Counts either all slots or only those reported active.
		SlotList slots = active ? p11.getActiveSlots() : p11.getSlots();
		return slots.size();
	}

	/**
	 * set current Slot
	 * 
	 * @param slotIndex
	 * @throws SignatureException
	 */
	public void setSlot(int slotIndex) throws SignatureException {
		try {
			// The index counts active slots only, so it may differ from positions counted by
			// getSlotsCount(false); with two active slots, 0 and 1 are valid and 2 gives
			// ERROR_INVALID_SLOT_INDEX.
			SlotList slots = p11.getActiveSlots();
			if (slots.size() < 1) {
				throw new SignatureException(SignatureException.ERROR_NO_SLOTS_FOUND);
			}
			if (slotIndex >= slots.size())
				throw new SignatureException(SignatureException.ERROR_INVALID_SLOT_INDEX);

			slot = slots.get(slotIndex);

			if (!slot.isTokenPresent()) {
				throw new SignatureException(SignatureException.ERROR_NO_TOKEN_INSERTED);
			}
			// Opens the session with only the serial-session flag, replacing the session field for
			// later calls.
			session = slot.getToken().openSession(SessionInfo.CKF_SERIAL_SESSION);
		} catch (P11Exception ex) {
			// Keeps the PKCS#11 return code in the SignatureException.
			throw new SignatureException(ex.getCKR(), ex.getMessage());
		}
	}

	@Override
	public void close() throws SignatureException {
		try {
			session.close();
		} catch (P11Exception ex) {
			throw new SignatureException(ex.getCKR(), ex.getMessage());
		}
	}

	@Override
	public void login(String pin) throws SignatureException {
		try {
			// User login; CKR_USER_ALREADY_LOGGED_IN is accepted like success so login may be
			// repeated.
			int rv = session.login(P11Session.CKU_USER, pin);
			// Utente già loggato non è un errore
			if (rv == P11Exception.CKR_OK || rv == P11Exception.CKR_USER_ALREADY_LOGGED_IN)
				;
			else
				throw new SignatureException(rv, "Login Error");
		} catch (P11Exception ex) {
			throw new SignatureException(ex.getCKR(), ex.getMessage());
		}
	}

	@Override
	public void logout() throws SignatureException {
		try {
			session.logout();
		} catch (P11Exception ex) {
			throw new SignatureException(ex.getCKR(), ex.getMessage());
		}
	}

	@Override
	public void finalize() {
		// Shuts the module down through the library, passing null.
		p11.finalize(null);
	}

	@Override
	public X509CertificateHolder getSigningCertificate(CertSelector selector)
			throws SignatureException {
		try {
			// Builds a short-lived engine only to resolve the certificate through the selector,
			// then wraps its DER encoding in a holder.
			byte[] cert = getSignatureEngine(selector).getCertificate()
					.getEncoded();
			return new X509CertificateHolder(cert);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND);
		}
	}

	/**
	 * Demonstration run: sign a text twice with the first active slot, verify each result and
	 * write the first to a file.
	 */
	public static void main(String[] args) {
		try {
			Disigon.setLicense("test", "LICENSE_KEY_PLACEHOLDER");
			// The first argument, when given, names the PKCS#11 library to load.
			String module = args.length > 0 ? args[0] : "bit4xpki";
			P11Signer dsign = new P11Signer(module);
			dsign.open();
			dsign.setSlot(0);
			dsign.login("12345678");
			P7MDocument sd = dsign.sign("some text to sign".getBytes(),
					new SimpleCertSelector(true), true, false, false);

			sd.getSignerInfo(0).getSigningTime();
			int verify = sd.verify();
			FileOutputStream fos = new FileOutputStream("C:\\test.p7m");
			fos.write(sd.toDER());
			fos.close();
			System.out.println("verify simple " + verify);
			String plaintext = new String(sd.getPlainText());
			System.out.println("plaintext " + plaintext);

			sd = dsign.sign("some text to sign".getBytes(),
					new SimpleCertSelector(true), true, false, false);
			verify = sd.verify();
			System.out.println("verify" + verify);
			dsign.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public SignatureEngine getSignatureEngine(CertSelector selector) {
		// Each call returns a new engine, so key and id lookups are not shared between engines,
		// only the session.
		return new P11SignatureEngine(session, selector);
	}

	@Override
	public SignatureEngine getSignatureEngine(
			X509CertificateHolder certificate) {
		return new P11SignatureEngine(session, certificate);
	}

}
