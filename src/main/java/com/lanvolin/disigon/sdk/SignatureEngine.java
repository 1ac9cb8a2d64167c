package com.lanvolin.disigon.sdk;

import org.spongycastle.asn1.x509.Certificate;

/**
 * Performs the private-key step of a signature and gives the certificate that goes with the key.
 */
public interface SignatureEngine {

	byte[] sign(byte[] toSign) throws SignatureException;

	Certificate getCertificate() throws SignatureException;

	byte[] getRawCertificate() throws SignatureException;

	/**
	 * True when sign expects a DER DigestInfo rather than the bare digest.
	 */
	boolean wantsDigestInfo() throws SignatureException;
}
