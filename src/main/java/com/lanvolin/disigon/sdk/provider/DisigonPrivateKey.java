package com.lanvolin.disigon.sdk.provider;

import com.lanvolin.disigon.sdk.SignatureEngine;

import java.security.PrivateKey;

/**
 * A key that holds no key material: DisigonSignature hands the signing to its SignatureEngine.
 */
public class DisigonPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    transient SignatureEngine signer;

    public DisigonPrivateKey(SignatureEngine signer) {
        this.signer = signer;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
