/*
 * Checked, package-private exception for certificate verification failures, built from a message
 * with or without a cause.
 */
package com.lanvolin.disigon.sdk;

class CertVerificationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CertVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public CertVerificationException(String message) {
        super(message);
    }

}
