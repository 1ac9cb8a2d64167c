package com.lanvolin.disigon.sdk;

import java.math.BigInteger;
import java.util.Date;

import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.tsp.TimeStampToken;

/**
 * What a time-stamp token states: when, under which serial number and policy, and by which TSA.
 */
public class TimeStampInfo {

	private TimeStampToken token;

	public TimeStampInfo(TimeStampToken token) {
		if (token == null)
			throw new IllegalArgumentException("no time-stamp token");
		this.token = token;
	}

	public Date getTime() {
		return token.getTimeStampInfo().getGenTime();
	}

	public BigInteger getSerialNumber() {
		return token.getTimeStampInfo().getSerialNumber();
	}

	/**
	 * The optional tsa field of the token, such as a directory name; null when absent.
	 */
	public String getTsaName() {
		GeneralName tsa = token.getTimeStampInfo().getTsa();
		return tsa != null ? tsa.getName().toString() : null;
	}

	/**
	 * The policy OID in dotted form.
	 */
	public String getPolicy() {
		return token.getTimeStampInfo().getPolicy().getId();
	}
}
