package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;

import org.spongycastle.asn1.x509.Certificate;

/**
 * Signs with the first key entry of a PKCS#12 keystore. sign expects a DER DigestInfo and applies
 * PKCS#1 v1.5 padding and the RSA private key operation, as a token mechanism does.
 */
class P12SignatureEngine implements SignatureEngine {

	private PrivateKey privateKey;
	private byte[] rawCertificate;

	/**
	 * Reads the whole keystore; a wrong password gives ERROR_WRONG_PIN and a keystore without a
	 * key entry gives ERROR_CERTIFICATE_NOT_FOUND.
	 */
	P12SignatureEngine(InputStream p12, String password) throws SignatureException {
		char[] pwd = password != null ? password.toCharArray() : null;
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(p12, pwd);
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					privateKey = (PrivateKey) keyStore.getKey(alias, pwd);
					rawCertificate = keyStore.getCertificate(alias).getEncoded();
					return;
				}
			}
		} catch (UnrecoverableKeyException e) {
			throw new SignatureException(SignatureException.ERROR_WRONG_PIN, e.getMessage());
		} catch (IOException e) {
			// The keystore reports a wrong password as an IOException caused by the failed
			// decryption or key recovery.
			if (e.getCause() instanceof UnrecoverableKeyException || e.getCause() instanceof BadPaddingException)
				throw new SignatureException(SignatureException.ERROR_WRONG_PIN, e.getMessage());
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND, e.getMessage());
		}
		// no key entry found
		throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND);
	}

	@Override
	public byte[] sign(byte[] toSign) throws SignatureException {
		try {
			// NONEwithRSA pads the given DigestInfo without hashing it again.
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(privateKey);
			signature.update(toSign);
			return signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_PRIVATE_KEY_NOT_FOUND, e.getMessage());
		}
	}

	@Override
	public Certificate getCertificate() throws SignatureException {
		return Certificate.getInstance(rawCertificate);
	}

	@Override
	public byte[] getRawCertificate() throws SignatureException {
		return rawCertificate;
	}

	/**
	 * Always true, since sign pads but does not hash.
	 */
	@Override
	public boolean wantsDigestInfo() throws SignatureException {
		return true;
	}
}
