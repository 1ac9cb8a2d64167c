/*
 * Supplies xades4j with the signing certificate and a signing key, both drawn from one
 * SignatureEngine given at construction. The certificate chain is parsed from the engine's raw
 * certificate bytes. The key is a DisigonPrivateKey wrapping that same engine. Because the
 * constructor registers DisigonProvider, a JCA signature started with that key is routed to
 * DisigonSignature, which hands the actual signing back to the engine.
 */
package com.lanvolin.disigon.sdk.provider;

import com.lanvolin.disigon.sdk.SignatureEngine;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SigningCertChainException;
import xades4j.providers.SigningKeyException;
import xades4j.verification.UnexpectedJCAException;

public class DisigonKeyingProvider implements KeyingDataProvider {

    SignatureEngine signer;

    public DisigonKeyingProvider(SignatureEngine signer){
        this.signer=signer;
        // Installed once and last: a Signature whose provider is asked for before init (as xmlsec
        // does when verifying) keeps the first provider, and a DisigonPrivateKey, which the others
        // refuse, still reaches DisigonSignature.
        if (Security.getProvider(DisigonProvider.NAME) == null)
            Security.addProvider(new DisigonProvider());
    }

    @Override
    public List<X509Certificate> getSigningCertificateChain() throws SigningCertChainException, UnexpectedJCAException {
        // The list holds at most one entry, the engine's own certificate, with no intermediates.
        // If reading or parsing fails, the stack trace is printed and an empty list is returned,
        // so neither declared exception is thrown from here.
        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        try {
            byte[] cert = signer.getRawCertificate();
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert));
            certList.add(certificate);
        } catch(Exception e){
            e.printStackTrace();
        }
        return certList;
    }

    @Override
    public PrivateKey getSigningKey(X509Certificate signingCert) throws SigningKeyException, UnexpectedJCAException {
        // The signingCert argument is not consulted. Each call builds a new key object, and every
        // such key shares the one engine.
        return new DisigonPrivateKey(signer);
    }
}
