package com.lanvolin.disigon.sdk;

/**
 * Chooses the signing certificate and its key on a device session; returns null when none fits.
 */
public interface CertSelector {

	CertReference select(Object session) throws SignatureException;
}
