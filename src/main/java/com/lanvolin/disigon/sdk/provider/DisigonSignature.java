/*
 * Acts as a JCA signature implementation that does no local private-key work. The caller must call
 * initSign with a DisigonPrivateKey, then update any number of times, then sign. Updates only
 * collect bytes; sign hashes them according to the algorithm name, optionally wraps the digest in
 * a DER DigestInfo, and passes the result to the SignatureEngine taken from the key. The collected
 * bytes are cleared at initSign and after each successful sign.
 */
package com.lanvolin.disigon.sdk.provider;

import com.lanvolin.disigon.sdk.SignatureEngine;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;

public class DisigonSignature extends SignatureSpi {

    /**
     * Only initSign with a DisigonPrivateKey sets this. Any other key type leaves the earlier
     * engine in place, or null if none was given, in which case engineSign fails inside its try
     * and the failure surfaces as a SignatureException.
     */
    SignatureEngine signer;
    /**
     * Collects the update calls since initSign or the last sign. Nothing is hashed until engineSign.
     */
    ByteArrayOutputStream bouts= new ByteArrayOutputStream();
    /**
     * The algorithm name given to the constructor; engineSign compares it by exact, case-sensitive
     * equality.
     */
    String algo;

    public DisigonSignature(String algo) {
        super();
        this.algo=algo;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // Drops bytes left over from a sign that failed before its own reset, and any updates made
        // before init.
        bouts.reset();
        if(privateKey instanceof DisigonPrivateKey){
            signer=((DisigonPrivateKey) privateKey).signer;
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        bouts.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        bouts.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            byte[] digest;
            // SHA-256 is the default identifier, so the ECDSA case and the unhashed branch are
            // also labelled SHA-256 if the engine asks for a DigestInfo.
            ASN1ObjectIdentifier digestAlgorithm = NISTObjectIdentifiers.id_sha256;
            // Both SHA-256 names hash the data in the same way; whether the result is an RSA or an
            // ECDSA signature is left to the engine.
            if (algo.equals("SHA256withRSA") || algo.equals("SHA256withECDSA")){
                SHA256Digest sha256Digest = new SHA256Digest();
                digest =new byte[sha256Digest.getDigestSize()];
                sha256Digest.update(bouts.toByteArray(), 0, bouts.size());
                sha256Digest.doFinal(digest, 0);
            }else if (algo.equals("SHA1withRSA")){
                SHA1Digest sha1Digest = new SHA1Digest();
                digest =new byte[sha1Digest.getDigestSize()];
                sha1Digest.update(bouts.toByteArray(), 0, bouts.size());
                sha1Digest.doFinal(digest, 0);
                digestAlgorithm = OIWObjectIdentifiers.idSHA1;
            }  else {
                // Any other algorithm name sends the collected bytes on unhashed.
                digest = bouts.toByteArray();
            }
            byte[] toSign;
            // When the engine wants a DigestInfo, the digest is DER-wrapped with the identifier of
            // the digest taken (SHA-1 for SHA1withRSA, SHA-256 otherwise). A 32-byte digest encodes
            // to 51 bytes, a 19-byte prefix plus the digest. Otherwise the bare digest is signed.
            if (signer.wantsDigestInfo()) {
                DigestInfo dinfo = new DigestInfo(new AlgorithmIdentifier(digestAlgorithm, DERNull.INSTANCE), digest);
                toSign = dinfo.getEncoded();
            } else{
                toSign = digest;
            }
            // The engine's output is returned as it is, with no re-encoding.
            byte[] signature = signer.sign(toSign);
            // The buffer is cleared only on success, so after a failure the old bytes stay until
            // the next initSign resets them.
            bouts.reset();
            return signature;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SignatureException(e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] bytes) throws SignatureException {
        return false;
    }

    @Override
    protected void engineSetParameter(String s, Object o) throws InvalidParameterException {
    }

    @Override
    protected Object engineGetParameter(String s) throws InvalidParameterException {
        return null;
    }
}
