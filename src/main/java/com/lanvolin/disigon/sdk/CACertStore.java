/*
 * Keeps one process-wide set of CA certificates for issuer lookup. addCertificate files each
 * certificate under the hex of its Subject Key Identifier, or under its RFC1779 subject name when
 * that extension is absent. getIssuerCertificate builds the same kind of key from a certificate's
 * Authority Key Identifier or issuer name, so a child finds the parent filed under the matching
 * identifier. save writes the map with Java serialization, and read replaces it wholesale,
 * admitting only the classes a map of strings to certificates needs.
 */
package com.lanvolin.disigon.sdk;

import com.ugos.util.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.jce.provider.X509CertificateObject;

public class CACertStore {
    
    private static CACertStore certStore;
    /**
     * Keyed by hex key identifier or RFC1779 name; adding a second certificate with the same key
     * replaces the first.
     */
    private HashMap<String,X509Certificate> certMap = new HashMap<String,X509Certificate> ();
    
    /**
     * Creates the single instance on the first call; every caller then shares its map.
     */
    public static CACertStore getInstance() {
        if (certStore==null)
            CACertStore.certStore = new CACertStore();
        return certStore;
    }

    private CACertStore() {
    
    }
    
    /**
     * Parsing failures are printed and the certificate is not added; nothing is thrown to the
     * caller.
     */
    public void addCertificate(X509Certificate cacert) throws CertificateParsingException, CertificateEncodingException {
        try {
            X509CertificateHolder certificateHolder=new X509CertificateHolder(cacert.getEncoded());
           
            SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(certificateHolder.getExtensions());
            String name;
            if (ski != null)
                name = Encoder.bytesToHexString(ski.getKeyIdentifier());
            else
                name = cacert.getSubjectX500Principal().getName("RFC1779");
            certMap.put(name, cacert);
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * Returns null when nothing is filed under the derived key, when the filed certificate has the
     * same serial number as the one given, or on any parsing error.
     */
    X509CertificateObject getIssuerCertificate(X509Certificate cert)
    {
        X509CertificateObject certobj = null;
        try {
            X509CertificateHolder certificateHolder=new X509CertificateHolder(cert.getEncoded());
       
            String name;
            AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(certificateHolder.getExtensions());
            if (aki != null)
                name = Encoder.bytesToHexString(aki.getKeyIdentifier());
            else
                name = cert.getIssuerX500Principal().getName("RFC1779");
        
            X509Certificate certificate = certMap.get(name);
            if (certificate ==null)
                return certobj;
            
            // For a stored self-signed root whose Authority and Subject Key Identifiers are equal,
            // the lookup finds the root itself; the equal serials make this branch skip it and
            // return null.
            if (!certificate.getSerialNumber().equals(cert.getSerialNumber()))
            {
                // The filed certificate is re-read from its encoding into the ASN.1 structure that
                // X509CertificateObject is built from.
                Certificate cert1 = Certificate.getInstance(ASN1TaggedObject.fromByteArray(certificate.getEncoded() ));
                certobj = new X509CertificateObject(cert1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }  
        
        return certobj;
    }
    
    public int getCertificateCount() {
        return certMap.size();
    }
    
    /**
     * Closing the object stream also closes outs.
     */
    public void save(OutputStream outs) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(outs);
        oos.writeObject(certMap);
        oos.close();
    }
    
    /**
     * Replaces the current map instead of merging into it. The resolveClass override rejects every
     * class but the four named before it is loaded. Those four include the byte-array type and the
     * replacement form in which Java serializes certificates.
     */
    public void read(InputStream ins) throws IOException,ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(ins) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String className = desc.getName();
                if (!className.equals("java.util.HashMap")
                        && !className.equals("java.lang.String")
                        && !className.equals("java.security.cert.Certificate$CertificateRep")
                        && !className.equals("[B"))
                    throw new InvalidClassException(className, "unexpected class in certificate store");
                return super.resolveClass(desc);
            }
        };
        certMap = (HashMap<String, X509Certificate>)ois.readObject();
        ois.close();
    }
}
