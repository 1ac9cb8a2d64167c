/*
 * Parses DER certificate bytes to answer questions about key usage. getKeyUsage names each usage
 * bit that is set. isForSignature tests non-repudiation, and isForAuthentication tests key
 * encipherment. isQualified requires isForSignature and then looks for the ETSI QcCompliance
 * statement among the certificate's QC statements. Every method parses the bytes itself and turns
 * any exception into a printed stack trace with an empty list or false.
 */
package com.lanvolin.disigon.sdk;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.TBSCertificateStructure;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509CertificateHolder;

public class CertHelper {
    
    /**
     * Names come out in the fixed order of the checks below, not in bit order. The list is empty
     * when the certificate has no extensions or no KeyUsage, or cannot be parsed.
     */
    public static List<String> getKeyUsage(byte[] dataCert)
    {
        ArrayList<String> keyUsageList = new ArrayList<String>();
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(dataCert);
            Extensions  exts = certHolder.getExtensions();
            if (exts != null)
            {
                KeyUsage ku = KeyUsage.fromExtensions(exts);
                if (ku != null)
                {
                    // check key usage
                    int bits = ku.getBytes()[0] & 0xFF;
                    // The first byte of the bit string holds usage bits 0 to 7, and each of these
                    // constants is a single bit inside it. A certificate with digitalSignature and
                    // nonRepudiation gives 0xC0, so both names are added.
                    if ((bits & KeyUsage.nonRepudiation) == KeyUsage.nonRepudiation)
                        keyUsageList.add("Non Repudiation");
                    if ((bits & KeyUsage.digitalSignature) == KeyUsage.digitalSignature)
                        keyUsageList.add("Digital Signature"); 
                    if ((bits & KeyUsage.keyAgreement) == KeyUsage.keyAgreement)
                        keyUsageList.add("Key Agreement"); 
                    if ((bits & KeyUsage.dataEncipherment) == KeyUsage.dataEncipherment)
                        keyUsageList.add("Data Encipherment"); 
                    if ((bits & KeyUsage.keyEncipherment) == KeyUsage.keyEncipherment)
                        keyUsageList.add("Key Encipherment"); 
                    if ((bits & KeyUsage.cRLSign) == KeyUsage.cRLSign)
                        keyUsageList.add("CRL Sign"); 
                    // Its constant lies past the first byte, so the single-byte mask used by the
                    // other checks would never see it.
                    if (ku.hasUsages(KeyUsage.decipherOnly)) // bit 8 Decipher Only, in the second byte
                        keyUsageList.add("Decipher Only"); 
                    if ((bits & KeyUsage.encipherOnly) == KeyUsage.encipherOnly)
                        keyUsageList.add("Encipher Only"); 
                    if ((bits & KeyUsage.keyCertSign) == KeyUsage.keyCertSign)
                        keyUsageList.add("Key Cert Sign"); 
                } 
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return keyUsageList;
    }
    
    
    /**
     * Digital signature alone is not enough: a KeyUsage byte of 0x80 returns false, while 0x40 or
     * 0xC0 returns true. Missing extensions or a missing KeyUsage also give false.
     */
    public static boolean isForSignature(byte[] dataCert) {
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(dataCert);
            Extensions  exts = certHolder.getExtensions();
            if (exts == null) return false;
            
            KeyUsage ku = KeyUsage.fromExtensions(exts);
            if (ku == null) return false;
            
            int bits = ku.getBytes()[0] & 0xFF;
            if ((bits & KeyUsage.nonRepudiation) != KeyUsage.nonRepudiation)
            	return false;
        
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }

    /**
     * Only key encipherment decides the result; a KeyUsage with digitalSignature but without
     * keyEncipherment gives false.
     */
    public static boolean isForAuthentication(byte[] dataCert) {
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(dataCert);
            Extensions  exts = certHolder.getExtensions();
            if (exts == null) return false;
            
            KeyUsage ku = KeyUsage.fromExtensions(exts);
            if (ku == null) return false;
            
            int bits = ku.getBytes()[0] & 0xFF;
            if ((bits & KeyUsage.keyEncipherment) != KeyUsage.keyEncipherment)
            	return false;
        
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    public static boolean isQualified(byte[] dataCert) {
        try {
            if (isForSignature(dataCert)==false)
                    return false;
            
            
            // isForSignature has already returned false for a certificate without extensions, so
            // getExtensions below is not null here.
            ASN1Sequence certDER = (ASN1Sequence)ASN1Sequence.fromByteArray(dataCert);
            X509CertificateStructure certs = X509CertificateStructure.getInstance(certDER);
            TBSCertificateStructure tbsCert = certs.getTBSCertificate();
                
            X509Extension exte = tbsCert.getExtensions().getExtension(X509Extensions.QCStatements);
            if (exte==null)
                return false;
            
            // The extension's octet string wraps a SEQUENCE of QCStatement entries, which is
            // parsed before walking it.
            ASN1Sequence ex = (ASN1Sequence)ASN1Sequence.fromByteArray(exte.getValue().getOctets());
            Enumeration en	= ex.getObjects();
            QCStatement qcstat;
            while (en.hasMoreElements()) 
            {
                qcstat	= QCStatement.getInstance(en.nextElement());
                // The first QcCompliance statement ends the search with true; other statement
                // types are skipped.
                if (qcstat.getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)) 
                    return true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Reached when no QcCompliance statement exists or parsing failed.
        return false;
    }
}
