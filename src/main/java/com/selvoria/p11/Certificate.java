/*
 * Represents a certificate object on a token session. Its getters read the certificate type,
 * serial number and value attributes again on every call. The static I2S map is built once, when
 * the class loads, from this class's constants, and typeToString uses it to turn a type code into
 * a name for toString.
 */
package com.selvoria.p11;

import java.util.Map;

public class Certificate extends Storage {

    /**
     * These codes follow the PKCS#11 certificate-type values that getType returns.
     */
    public static final int CKC_X_509           = 0;
    public static final int CKC_X_509_ATTR_CERT = 1;
    public static final int CKC_WTLS            = 2;
    public static final int CKC_VENDOR_DEFINED  = 0x80000000;
    final private static Map<Integer, String> I2S;

    static {
        I2S = Wrapper.classToMap(Certificate.class);
    }

    public static final String typeToString(long cks) {
        return Wrapper.longToString(I2S, "", cks);
    }

    Certificate(int hSession, long hObject) {
        super(hSession, hObject);
    }

    public long getType() {
        return getAttributes().get(CKA.CKA_CERTIFICATE_TYPE).getValueLong();
    }

    public byte[] getSerialNumber() {
        return getAttributes().get(CKA.CKA_SERIAL_NUMBER).getValue();
    }

    public byte[] getValue() {
        return getAttributes().get(CKA.CKA_VALUE).getValue();
    }

    public String getCertificateTypeName() {
        return typeToString(getType());
    }

    public String toString() {
        // Each call makes two attribute reads, one for the type and one for the label.
        return getCertificateTypeName() + "/" + getLabel();
    }

}
