/*
 * Abstract signing front end. Subclasses open and close the token, handle login and map a
 * CertSelector or a certificate to a SignatureEngine. This class passes the data and engine to one
 * SignatureGenerator and wraps the resulting ContentInfo as a P7MDocument. Countersigning signs
 * the raw signature value of a chosen SignerInfo and grafts the new document's signer infos onto
 * the matching signer, found by equal signature bytes at any depth of nested counter-signatures.
 * It then rebuilds the signed data with the certificates of both documents. Timestamp failures
 * become SignatureException with the TSP error code.
 */
package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.util.Store;
import org.spongycastle.x509.X509CertStoreSelector;

public abstract class DisigonSigner {

    /**
     * One generator serves every sign and countersign call of this instance.
     */
    private SignatureGenerator digitalSigner;
    
    public DisigonSigner() throws IOException {
        digitalSigner = new SignatureGenerator();
    }
    
    public abstract void open()
    throws SignatureException;
    public abstract void close()
    throws SignatureException;
    
    public abstract void login(String pin)
    throws SignatureException; 
    public abstract void logout()
    throws SignatureException; 
    
    
    /**
     * Signs attached, non-CAdES, as a single signature and with a null TSA client. An IOException
     * from the full overload yields null instead of an exception.
     */
    public P7MDocument sign(byte[] data,CertSelector selector)
    throws SignatureException {
        try {
            return sign(data,selector,false,false,false,null);
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Same as the full overload with a null TSA client; an IOException yields null.
     */
    public P7MDocument sign(byte[] data,CertSelector selector,boolean cades, 
        boolean detached,boolean multisignature)
    throws SignatureException {
        try {
            return sign(data,selector,cades,detached,multisignature,null);
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Subclasses resolve the engine that holds the signing key, either through a selector or for a
     * given certificate.
     */
    public abstract SignatureEngine getSignatureEngine(CertSelector selector);
    public abstract SignatureEngine getSignatureEngine(X509CertificateHolder cert);
    
    public abstract X509CertificateHolder getSigningCertificate(CertSelector selector) throws SignatureException;
    
    
    /**
     * The two shorter overloads route here with tsaClient set to null.
     */
    public P7MDocument sign(byte[] data,CertSelector selector,boolean cades, boolean detached,
     boolean multisignature, TSAClient tsaClient)
    throws SignatureException, IOException {
        try {
            SignatureEngine signer = getSignatureEngine(selector);
            return P7MDocument.fromContentInfo(digitalSigner.sign(data, signer, cades, detached,multisignature,tsaClient));
        } catch (TSPException ex) {
            throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION,ex.getMessage());
        }
    }
    
    public P7MDocument sign(byte[] data,X509CertificateHolder cert,boolean cades, boolean detached,
        boolean multisignature, TSAClient tsaClient)
        throws SignatureException, IOException {
            try {
                SignatureEngine signer = getSignatureEngine(cert);
                return P7MDocument.fromContentInfo(digitalSigner.sign(data, signer, cades, detached,multisignature,tsaClient));
            } catch (TSPException ex) {
                throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION,ex.getMessage());
            }
        }
    
    /**
     * A CMS counter-signature covers the signature value of the signer it countersigns, so the
     * encrypted digest of signerInfoToSign is what gets signed here, not the document content.
     */
    public P7MDocument countersign(P7MDocument sigDoc,SignerInfo signerInfoToSign, CertSelector selector,
        boolean cades, boolean detached, TSAClient tsaClient)
    throws SignatureException, IOException {
        try {
            byte[] signatureValue = signerInfoToSign.getSignerInformation().toASN1Structure().getEncryptedDigest().getOctets();

            SignatureEngine signer = getSignatureEngine(selector);
            P7MDocument countersignedDoc = P7MDocument.fromContentInfo(digitalSigner.countersign(signatureValue, signer, cades, detached, tsaClient));
            
            try {
                // Returns null when no signer in sigDoc has the same signature bytes as
                // signerInfoToSign. Any error while grafting becomes ERROR_COUNTERSIGNATURE.
                return addCounterSignature(sigDoc,signerInfoToSign.getSignerInformation(),countersignedDoc);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SignatureException(SignatureException.ERROR_COUNTERSIGNATURE,e.getMessage());
            }

        } catch (TSPException ex) {
            throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION,ex.getMessage());
        }
    }
    
    /**
     * Same as the selector form, with the engine chosen for the given certificate.
     */
    public P7MDocument countersign(P7MDocument sigDoc,SignerInfo signerInfoToSign, 
    	X509CertificateHolder cert,boolean cades, boolean detached, TSAClient tsaClient)
        throws SignatureException, IOException {
            try {
                byte[] signatureValue = signerInfoToSign.getSignerInformation().toASN1Structure().getEncryptedDigest().getOctets();
    
                SignatureEngine signer = getSignatureEngine(cert);
                P7MDocument countersignedDoc = P7MDocument.fromContentInfo(digitalSigner.countersign(signatureValue, signer, cades, detached, tsaClient));
                
                try {
                    return addCounterSignature(sigDoc,signerInfoToSign.getSignerInformation(),countersignedDoc);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SignatureException(SignatureException.ERROR_COUNTERSIGNATURE,e.getMessage());
                }
    
            } catch (TSPException ex) {
                throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION,ex.getMessage());
            }
        }
    
    /**
     * Walks the top-level signers in order and stops at the first one whose subtree contains the
     * target. That signer is swapped for its updated copy and the signer set of the signed data is
     * replaced. The certificates of both documents then go into one store, while CRLs and
     * attribute certificates come from the original only. Returns null if no subtree matched.
     */
    private P7MDocument addCounterSignature(P7MDocument signedDoc,SignerInformation signerInfoRef,
            P7MDocument counterSignature)
    throws NoSuchAlgorithmException, CMSException, CertStoreException, 
        InvalidAlgorithmParameterException, CertificateEncodingException
    {
        SignerInformationStore sistore = signedDoc.getSignedData().getSignerInfos();
        Collection signers = sistore.getSigners();
        
        for (Object signer : signers)
        {
            
            SignerInformation newsi = addCounterSignature((SignerInformation)signer,signerInfoRef,counterSignature);
            if (newsi != null)
            {
                // The method returns right after this change, so the loop never continues over the
                // modified collection.
                signers.remove(signer);
                signers.add(newsi);
                SignerInformationStore store = new SignerInformationStore(signers);
                CMSSignedData sigData = CMSSignedData.replaceSigners(signedDoc.getSignedData(), store);
                
                Store c1 = signedDoc.getSignedData().getCertificates();
                Store crl1 = signedDoc.getSignedData().getCRLs();
                Store cattr1 = signedDoc.getSignedData().getAttributeCertificates();
                

                Store c2 = counterSignature.getSignedData().getCertificates();
                
                // A null selector takes every certificate from each store.
                X509CertStoreSelector sel = null;
                
                ArrayList<Object> certList = new ArrayList<Object>();
                certList.addAll(c1.getMatches(sel));
                certList.addAll(c2.getMatches(sel));
                
                Store certStore = new JcaCertStore(certList);
                
                
                sigData = CMSSignedData.replaceCertificatesAndCRLs(sigData,
                    	        certStore,
                    	        crl1,
                    	        cattr1);
  	        
                return P7MDocument.fromCMS(sigData);
            }
        }
        
        return null;
    }

    /**
     * Finds the target by comparing raw signature values byte by byte. On a match, the
     * counter-signer infos of the new document are added to this signer. Otherwise the search
     * descends into this signer's own counter-signatures, and a nested match makes this signer be
     * rebuilt around the updated child. Null means the target is nowhere in this subtree.
     */
    private SignerInformation addCounterSignature(SignerInformation si,SignerInformation signerInfoRef,
            P7MDocument counterSignature)
       {
        byte [] sig1 = si.getSignature();
        byte [] sig2 = signerInfoRef.getSignature();
        if (sig1.length == sig2.length)
        {
            // The loop leaves j equal to the length only when no byte differed. For signatures 01
            // 02 03 and 01 02 04 it stops at j = 2, so no match.
            int j = 0;
            for (j =0; j < sig1.length;j++)
            {
                if (sig1[j]!= sig2[j])
                    break;
            }
            if (j == sig1.length) // signers are equals comparing signatures
            {
                return SignerInformation.addCounterSigners(si,counterSignature.getSignerInfos());
            }
        }
        
        
        SignerInformationStore cssiStore = si.getCounterSignatures();
        Collection counterSigners = cssiStore.getSigners();
        for (Object counterSigner : counterSigners)
        {
            SignerInformation newcsi = addCounterSignature((SignerInformation)counterSigner,signerInfoRef,counterSignature);
            if (newcsi != null)
            {
                counterSigners.remove(counterSigner);
                counterSigners.add(newcsi);
                
                SignerInformationStore store = new SignerInformationStore(counterSigners);
                // The updated child exists only as a new object, so this signer's
                // counter-signature attribute is rebuilt with it, and this signer in turn is
                // replaced the same way one level up.
                return setCounterSigners(si, store);
            }
        }
        
        return null;
     }
    
    /**
     * Other unsigned attributes are kept; all given signers end up in one counterSignature
     * attribute whose value is a DER set.
     */
    private static SignerInformation setCounterSigners(
            SignerInformation signerInformation,
            SignerInformationStore counterSigners)
        {
            // replaces any existing counter signature attribute with the given signers
            AttributeTable unsignedAttr = signerInformation.getUnsignedAttributes();
            ASN1EncodableVector v;
            if (unsignedAttr != null)
            {
                // remove returns a new table, so the reassignment is what drops the old
                // counter-signature attribute.
                unsignedAttr = unsignedAttr.remove(CMSAttributes.counterSignature);
                v = unsignedAttr.toASN1EncodableVector();
            }
            else
            {
                v = new ASN1EncodableVector();
            }

            ASN1EncodableVector sigs = new ASN1EncodableVector();

            for (Iterator it = counterSigners.getSigners().iterator(); it.hasNext();)
            {
                SignerInformation inf = (SignerInformation)it.next();
                sigs.add(inf.toASN1Structure());
            }

            v.add(new Attribute(CMSAttributes.counterSignature, new DERSet(sigs)));

            AttributeTable newUnsignedAttr = new AttributeTable(v);

            return SignerInformation.replaceUnsignedAttributes(
                    signerInformation, newUnsignedAttr);
        }
}
