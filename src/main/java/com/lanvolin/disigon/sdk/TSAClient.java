package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;

/**
 * RFC 3161 client that posts time-stamp requests over HTTP to the authority at the given URL.
 */
public class TSAClient {

	private String url;

	public TSAClient(String url) {
		this.url = url;
	}

	/**
	 * Requests a token over a SHA-256 digest, asking for the TSA certificate and a random nonce.
	 * The response is checked against the request; a rejected request throws TSPException.
	 */
	public TimeStampResponse getTimeStampResponse(byte[] digest) throws IOException, TSPException {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, digest,
				new BigInteger(64, new SecureRandom()));
		byte[] body = request.getEncoded();

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("TSA HTTP error " + con.getResponseCode() + " " + con.getResponseMessage());

		TimeStampResponse response;
		try (InputStream in = con.getInputStream()) {
			response = new TimeStampResponse(in);
		}
		response.validate(request);
		// validate accepts a rejection status without a token, so that case is reported here.
		if (response.getTimeStampToken() == null)
			throw new TSPException("time stamp request rejected: " + response.getStatusString());
		return response;
	}
}
