/*
 * A stand-in RFC 3161 time-stamp authority for tests and tries: it answers time-stamp requests
 * posted over HTTP on 127.0.0.1 and signs real tokens with a key and certificate it makes at start.
 */
package tsa;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cmp.PKIFailureInfo;
import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.operator.bc.BcDigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;

/**
 * Signs with SHA-256 and RSA under the policy POLICY; its tokens name the TSA (NAME) and carry its
 * self-signed certificate when the request asks for it. Requests that cannot be parsed get a
 * rejection (badDataFormat).
 */
public class TsaServer {

	private static final String NAME = "CN=Stand-in TSA";
	/** An OID under the 2.999 arc that X.660 sets aside for examples. */
	private static final String POLICY = "2.999.3161";

	private final HttpServer server;
	private final TimeStampTokenGenerator tokens;
	private final AtomicLong serial = new AtomicLong();

	/**
	 * Makes the TSA key and certificate and starts serving on 127.0.0.1:port; 0 takes any free
	 * port.
	 */
	public TsaServer(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(NAME), BigInteger.ONE,
				new Date(now - 86400000L), new Date(now + 3650 * 86400000L), new X500Name(NAME), keys.getPublic());
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), certificate),
				new BcDigestCalculatorProvider().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(POLICY));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		tokens.setTSA(new GeneralName(new X500Name(NAME)));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				byte[] body;
				try (InputStream in = exchange.getRequestBody()) {
					body = in.readAllBytes();
				}
				byte[] answer = answer(body).getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private synchronized TimeStampResponse answer(byte[] body) throws Exception {
		// A response generator keeps the failure bits of earlier answers, so each answer has its own.
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		TimeStampRequest request;
		try {
			request = new TimeStampRequest(body);
		} catch (Exception e) {
			return responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, e.getMessage());
		}
		// generate turns a request it refuses (such as an unknown hash algorithm) into a rejection.
		return responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
	}

	private int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Serves on 127.0.0.1 at the port in args[0] (0 or none: any free port) until killed and prints
	 * its URL.
	 */
	public static void main(String[] args) throws Exception {
		TsaServer tsa = new TsaServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(tsa.getUrl());
	}
}
