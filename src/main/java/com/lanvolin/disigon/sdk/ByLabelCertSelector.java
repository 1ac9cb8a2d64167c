/*
 * Picks a signing certificate from a PKCS#11 session by label. select searches for certificate
 * objects with the configured label. For each one in turn, it searches the same object collection
 * for a key object with the certificate's CKA_ID: a private key when the session is logged in,
 * otherwise a public key. The first certificate with a matching key comes back as a CertReference
 * holding its ID, its encoded value and, only when logged in, the key object. If no certificate
 * has a key, the result is null, and token errors surface as SignatureException carrying the
 * PKCS#11 return code.
 */
package com.lanvolin.disigon.sdk;

import com.selvoria.p11.CKA;
import com.selvoria.p11.Certificate;
import com.selvoria.p11.P11Attribute;
import com.selvoria.p11.P11Exception;
import com.selvoria.p11.P11Object;
import com.selvoria.p11.P11ObjectCollection;
import com.selvoria.p11.P11Session;
import com.selvoria.p11.X509Certificate;

import java.util.ArrayList;
import java.util.List;

public class ByLabelCertSelector implements CertSelector {
    /**
     * Label compared with CKA_LABEL of each certificate object on the token.
     */
    private String label;
    
    public ByLabelCertSelector(String label){
        this.label = label;
    }
    
    /**
     * The session argument must be a P11Session, since it is cast without a check.
     */
    @Override
    public CertReference select(Object session) throws SignatureException {
        try {
            List<P11Object> objs = null;
            
            ArrayList<P11Attribute> attrs = new ArrayList<P11Attribute>();
            // The template matches only objects that are certificates and whose label equals the
            // one given to the constructor.
            P11Attribute attr = new P11Attribute(CKA.CKA_CLASS,Integer.valueOf(P11Object.CKO_CERTIFICATE));
            P11Attribute attr2 = new P11Attribute(CKA.CKA_LABEL,label);
            attrs.add(attr);
            attrs.add(attr2);
            P11ObjectCollection objects = ((P11Session)session).getObjects();
            objs = objects.find(attrs,10);
            CertReference certinfo = new CertReference();
            Certificate cert = null;
            List<P11Object> prikeys = null;
            // A null result from find ends the loop at once and leads to the null return below.
            for (int i=0; objs!=null &&  i<objs.size(); i++)
            {
                cert = (Certificate)objs.get(i);
                byte[] id = ((X509Certificate)cert).getID();
                
                
                ArrayList<P11Attribute> attrs1 = new ArrayList<P11Attribute>();   
                
                // The key class follows the login state, so a session without login can still
                // confirm a key pair exists through its public half.
                if (((P11Session)session).isLoggedIn())
                    attrs1.add(new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_PRIVATE_KEY)));
                else
                    attrs1.add(new P11Attribute(CKA.CKA_CLASS, Integer.valueOf(P11Object.CKO_PUBLIC_KEY)));
                attrs1.add(new P11Attribute(CKA.CKA_ID, id));

                prikeys = objects.find(attrs1,10);
             
                // Certificates after the first one with a matching key are never examined.
                if (prikeys.size()>0)
                {
                    certinfo.id = id;
                    certinfo.rawValue = cert.getValue();
                    
                    if (((P11Session)session).isLoggedIn())
                        certinfo.privKeyRef = prikeys.get(0);
                    else
                        certinfo.privKeyRef = null;    
                    
                    return certinfo;
                }
            }
        } catch (P11Exception ex) {
            ex.printStackTrace();
            throw new SignatureException(ex.getCKR(),ex.getMessage());
        }
        System.out.println("no key found");
        return null;
    }
    
    
}
