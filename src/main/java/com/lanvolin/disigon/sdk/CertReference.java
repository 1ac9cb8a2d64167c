package com.lanvolin.disigon.sdk;

import com.selvoria.p11.P11Object;

/**
 * What a CertSelector found: the key id, the DER certificate and the private key object.
 */
public class CertReference {
	public Object id;
	public byte[] rawValue;
	public P11Object privKeyRef;
}
