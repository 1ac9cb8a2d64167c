/*
 * Signer over a PKCS#12 stream: login hands the stream and password to one P12SignatureEngine,
 * which every getSignatureEngine call returns whatever selector or certificate is passed. open,
 * close and logout do nothing, and before login the engine is null.
 */
package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.cert.X509CertificateHolder;

public class P12Signer extends DisigonSigner {

	private InputStream p12File;
	private P12SignatureEngine p12SignatureEngine;
	private String password;

	public P12Signer(InputStream p12File) throws IOException {
		this.p12File = p12File;
	}

	@Override
	public void open() throws SignatureException {

	}

	@Override
	public void close() throws SignatureException {

	}

	@Override
	public void login(String pin) throws SignatureException {
		password = pin;
		// Calling login again builds a new engine from the same stream object.
		p12SignatureEngine = new P12SignatureEngine(p12File, password);
	}

	@Override
	public void logout() throws SignatureException {
	}

	@Override
	public SignatureEngine getSignatureEngine(CertSelector selector) {
		return p12SignatureEngine;
	}

	@Override
	public SignatureEngine getSignatureEngine(
			X509CertificateHolder certificate) {
		return p12SignatureEngine;
	}

	@Override
	public X509CertificateHolder getSigningCertificate(CertSelector selector)
			throws SignatureException {

		// Needs login to have run; the selector is not used.
		byte[] cert = p12SignatureEngine.getRawCertificate();
		try {
			return new X509CertificateHolder(cert);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND);
		}
	}

}
