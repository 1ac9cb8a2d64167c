/*
 * Checks time-stamping against a local TSA server. Signatures made with a TSAClient carry a token
 * over the signature value, and a token that covers another signature fails verification. An
 * unreachable TSA surfaces a ConnectException, and M7MDocument splits MIME envelopes that hold a
 * P7M and a time-stamp response. The TSA, the client and both signers are created once and shared;
 * tearDown closes the token signer and stops the server.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.util.encoders.Base64;

import tsa.TsaServer;

/**
 * Signing with a time-stamp from the stand-in TSA, and M7M envelopes.
 */
public class TimeStampTest {

	static final byte[] DATA = "text to time-stamp".getBytes();
	static final CertSelector SELECTOR = new SimpleCertSelector(true);
	static TsaServer tsa;
	static TSAClient client;
	static P11Signer p11Signer;
	static P12Signer p12Signer;

	@BeforeClass
	public static void setUp() throws Exception {
		tsa = new TsaServer(0);
		client = new TSAClient(tsa.getUrl());
		p11Signer = TestPki.tokenSigner("tsa");
		p12Signer = TestPki.p12Signer("p12 signer");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		p11Signer.close();
		p11Signer.finalize();
		tsa.stop();
	}

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	@Test
	public void signWithTimeStamp() throws Exception {
		// One second of slack allows for clock granularity between reading this time and the TSA
		// stamping.
		long before = System.currentTimeMillis() - 1000;
		P7MDocument doc = p11Signer.sign(DATA, SELECTOR, true, false, false, client);
		SignerInfo si = doc.getSignerInfo(0);
		assertTrue(si.hasTimeStampToken());
		assertTrue((doc.verify() & P7MDocument.VERIFIED_SIGNATURE) != 0);
		// A valid token reports exactly the signature and certificate validity flags.
		assertEquals(P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_CERT_VALIDITY, si.verifyTimeStampToken());
		long time = si.getTimeStampInfo().getTime().getTime();
		assertTrue(time >= before && time <= System.currentTimeMillis());

		// No token, then a token over another signature's value moved onto this one.
		P7MDocument plain = p12Signer.sign(DATA, SELECTOR, true, false, false, null);
		si = plain.getSignerInfo(0);
		assertFalse(si.hasTimeStampToken());
		try {
			si.getTimeStampInfo();
			fail("time-stamp info without a token");
		} catch (SignatureException e) {
			assertEquals(SignatureException.ERROR_BAD_TIMESTAMP_TOKEN, e.getErrorCode());
		}
		P7MDocument other = p11Signer.sign(DATA, SELECTOR, true, false, false, null);
		SignatureGeneratorEx moved = new SignatureGeneratorEx(plain);
		// The token's imprint is the SHA-256 of the other signature's value, so once placed on
		// plain's SignerInfo at index 0 it verifies to no flags at all.
		moved.setTimestamp(client.getTimeStampResponse(sha256(other.getSignerInfo(0).getSignerInformation().getSignature())), 0);
		si = P7MDocument.fromByteArray(moved.toDER()).getSignerInfo(0);
		assertTrue(si.hasTimeStampToken());
		assertEquals(0, si.verifyTimeStampToken());

		// A TSA URL where nothing listens.
		int port;
		// Binding to port 0 yields a free port, and closing the socket at once leaves an address
		// where nothing listens.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		TSAClient dead = new TSAClient("http://127.0.0.1:" + port + "/");
		// The connection error reaches the caller of sign unchanged.
		assertThrows(ConnectException.class, () -> p12Signer.sign(DATA, SELECTOR, true, false, false, dead));
	}

	/**
	 * Builds an M7M envelope: a multipart/mixed body with the P7M as a binary part and the
	 * response under the given transfer encoding, using CRLF line ends and ISO8859-1 so header
	 * characters map to bytes one to one.
	 */
	static byte[] m7m(byte[] p7m, String encoding, byte[] tsr) throws Exception {
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		outs.write(("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"m7m-part\"\r\n\r\n--m7m-part\r\n"
				+ "Content-Type: application/pkcs7-mime; name=\"doc.p7m\"\r\nContent-Transfer-Encoding: binary\r\n\r\n")
				.getBytes("ISO8859-1"));
		outs.write(p7m);
		outs.write(("\r\n--m7m-part\r\nContent-Type: application/timestamp-reply; name=\"doc.tsr\"\r\n"
				+ "Content-Transfer-Encoding: " + encoding + "\r\n\r\n").getBytes("ISO8859-1"));
		outs.write(tsr);
		outs.write("\r\n--m7m-part--\r\n".getBytes("ISO8859-1"));
		return outs.toByteArray();
	}

	@Test
	public void m7m() throws Exception {
		byte[] p7m = p12Signer.sign(DATA, SELECTOR, true, false, false, null).toDER();
		// The response covers the SHA-256 of the whole P7M DER.
		byte[] der = client.getTimeStampResponse(sha256(p7m)).getEncoded();
		// Base64 is wrapped every 64 characters with CRLF, as in PEM.
		String base64 = Base64.toBase64String(der).replaceAll("(.{64})", "$1\r\n");
		// Three cases paired by index: raw DER sent as binary, PEM armour as 7bit, and bare Base64
		// as base64; each must load to the same P7M and a response whose imprint matches it.
		byte[][] tsrs = { der, ("-----BEGIN TIMESTAMP RESPONSE-----\r\n" + base64 + "\r\n-----END TIMESTAMP RESPONSE-----").getBytes(),
				base64.getBytes() };
		String[] encodings = { "binary", "7bit", "base64" };
		for (int i = 0; i < tsrs.length; i++) {
			M7MDocument m7m = new M7MDocument();
			assertEquals(0, m7m.load(m7m(p7m, encodings[i], tsrs[i])));
			assertArrayEquals(p7m, m7m.getP7M());
			assertTrue((P7MDocument.fromByteArray(m7m.getP7M()).verify() & P7MDocument.VERIFIED_SIGNATURE) != 0);
			TimeStampResponse tsr = new TimeStampResponse(m7m.getTSR());
			assertArrayEquals(sha256(m7m.getP7M()), tsr.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
		}
		// Without the boundary parameter the multipart can't be split, and load returns -1 instead
		// of 0.
		assertEquals(-1, new M7MDocument().load(new String(m7m(p7m, "binary", der), "ISO8859-1")
				.replace("; boundary=\"m7m-part\"", "").getBytes("ISO8859-1")));
	}
}
