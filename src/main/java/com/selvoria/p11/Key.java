/*
 * Represents a key object on a token session. It exposes key attributes such as type, ID, validity
 * dates and derive and local flags, and reads each one again through getAttributes on every call.
 * The CKK constants, together with the I2S map built from them when the class loads, let
 * typeToString turn a numeric key type into a name. toString combines that name with the label.
 */
package com.selvoria.p11;

import java.util.Map;

public class Key extends Storage {

    /**
     * Standard PKCS#11 key-type codes, matched against the value of the CKA_KEY_TYPE attribute.
     */
    public static final int CKK_RSA              = 0x00000000;
    public static final int CKK_DSA              = 0x00000001;
    public static final int CKK_DH               = 0x00000002;
    public static final int CKK_EC               = 0x00000003;
    public static final int CKK_X9_42_DH         = 0x00000004;
    public static final int CKK_KEA              = 0x00000005;
    public static final int CKK_GENERIC_SECRET   = 0x00000010;
    public static final int CKK_RC2              = 0x00000011;
    public static final int CKK_RC4              = 0x00000012;
    public static final int CKK_DES              = 0x00000013;
    public static final int CKK_DES2             = 0x00000014;
    public static final int CKK_DES3             = 0x00000015;
    public static final int CKK_CAST             = 0x00000016;
    public static final int CKK_CAST3            = 0x00000017;
    public static final int CKK_CAST128          = 0x00000018;
    public static final int CKK_RC5              = 0x00000019;
    public static final int CKK_IDEA             = 0x0000001A;
    public static final int CKK_SKIPJACK         = 0x0000001B;
    public static final int CKK_BATON            = 0x0000001C;
    public static final int CKK_JUNIPER          = 0x0000001D;
    public static final int CKK_CDMF             = 0x0000001E;
    public static final int CKK_AES              = 0x0000001F;
    public static final int CKK_SECURID          = 0x00000022;
    public static final int CKK_HOTP             = 0x00000023;
    public static final int CKK_ACTI             = 0x00000024;
    public static final int CKK_CAMELLIA         = 0x00000025;
    public static final int CKK_ARIA             = 0x00000026;
    /**
     * These codes lie in the PKCS#11 vendor-defined range, at 0x80000000 and above.
     */
    public static final int ERACOM_PTK_RSA_DISCRETE        = 0x80000201;
    public static final int ERACOM_PTK_DSA_DISCRETE        = 0x80000202;
    public static final int ERACOM_PTK_SEED                = 0x80000203;
    final private static Map<Integer, String> I2S;

    static {
        // The map is filled during class initialisation, so it is always ready before any
        // typeToString call.
        I2S = Wrapper.classToMap(Key.class);
    }

    public static final String typeToString(long ckk) {
        // The name is looked up in I2S, and the class's simple name is passed through as the
        // second argument.
        return Wrapper.longToString(I2S, Key.class.getSimpleName(), ckk);
    }

    Key(int hSession, long hObject) {
        super(hSession, hObject);
    }

    public long getKeyType() {
        // No value is cached in this class, so repeated calls go back to the token and reflect its
        // current state.
        return getAttributes().get(CKA.CKA_KEY_TYPE).getValueLong();
    }

    public String getKeyTypeName() {
        return typeToString(getKeyType());
    }

    public long getKeyGenMechanismType() {
        // Returns the numeric mechanism code as stored. Unlike the key type, it is not converted
        // to a name here.
        return getAttributes().get(CKA.CKA_KEY_GEN_MECHANISM).getValueLong();
    }

    public byte[] getID() {
        return getAttributes().get(CKA.CKA_ID).getValue();
    }

    /**
     * The dates are returned as whatever string getValueStr yields for the stored attribute. No
     * parsing or checking happens here.
     */
    public String getStartDate() {
        return getAttributes().get(CKA.CKA_START_DATE).getValueStr();
    }

    public String getEndDate() {
        return getAttributes().get(CKA.CKA_END_DATE).getValueStr();
    }

    /**
     * True when the token marks the key as usable for key derivation.
     */
    public boolean isDerive() {
        return getAttributes().get(CKA.CKA_DERIVE).getValueBool();
    }

    /**
     * True when the token reports that the key was created on the token itself rather than
     * imported.
     */
    public boolean isLocal() {
        return getAttributes().get(CKA.CKA_LOCAL).getValueBool();
    }

    public String toString() {
        // Makes two attribute reads, one for the key type and one for the label, every time it is
        // called.
        return getKeyTypeName() + "/" + getLabel();
    }

}
