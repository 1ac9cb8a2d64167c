/*
 * Represents one token object, identified by a session handle and an object handle, with an
 * AttributeCollection bound to the same pair. The static Create reads CKA_CLASS and picks a typed
 * wrapper. For keys and certificates it reads a second attribute, and it falls back to plain
 * P11Object for any value it does not handle. The instance methods read size, class and attributes
 * for that object, or copy it.
 */
package com.selvoria.p11;

import java.util.ArrayList;
import java.util.Map;

public class P11Object
{
	public static final int CKO_DATA                            =(0x00000000);
	public static final int CKO_CERTIFICATE                     =(0x00000001);
	public static final int CKO_PUBLIC_KEY                      =(0x00000002);
	public static final int CKO_PRIVATE_KEY                     =(0x00000003);
	public static final int CKO_SECRET_KEY                      =(0x00000004);
	public static final int CKO_HW_FEATURE                      =(0x00000005);
	public static final int CKO_DOMAIN_PARAMETERS               =(0x00000006);
	public static final int CKO_MECHANISM                       =(0x00000007);
	public static final int CKO_OTP_KEY                         =(0x00000008);
	/**
	 * Vendor object classes have the top bit set, so as Java ints they are negative.
	 */
	public static final int ERACOM_PTK_CERTIFICATE_REQUEST      =(0x80000201);
	public static final int ERACOM_PTK_CRL                      =(0x80000202);
	public static final int ERACOM_PTK_ADAPTER                  =(0x8000020A);
	public static final int ERACOM_PTK_SLOT                     =(0x8000020B);
	public static final int ERACOM_PTK_FM                       =(0x8000020C);

	private static final Map<Integer, String> I2S = Wrapper.classToMap(P11Object.class);

	public static final String classToString(long cko)
	{
		return Wrapper.longToString(I2S, P11Object.class.getSimpleName(), cko);
	}

	private int _hSession = -1;
	private long _hObject = -1;
	private AttributeCollection _attributes;

	/**
	 * Switches on getValueLong().intValue(), so the attribute's value is cut to 32 bits before it
	 * is matched against the int constants. For example, class 2 with key type CKK_RSA gives
	 * RSAPublicKey, while CKO_HW_FEATURE or any vendor class gives a plain P11Object.
	 */
	static P11Object Create(int hSession, long hObject)
	{
		P11Attribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, CKA.CKA_CLASS);
		switch(att.getValueLong().intValue())
		{
		case CKO_DATA:
			return new Data(hSession, hObject);
		case CKO_CERTIFICATE:
			return CreateCertificate(hSession, hObject);
		case CKO_PUBLIC_KEY:
			return CreatePublicKey(hSession, hObject);
		case CKO_PRIVATE_KEY:
			return CreatePrivateKey(hSession, hObject);
		case CKO_SECRET_KEY:
			return new SecretKey(hSession, hObject);

		default:
			return new P11Object(hSession, hObject);
		}
	}

	/**
	 * A private key that is not RSA becomes a plain P11Object rather than a typed key.
	 */
	static P11Object CreatePrivateKey(int hSession, long hObject)
	{
		P11Attribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, CKA.CKA_KEY_TYPE);
		switch(att.getValueLong().intValue())
		{
		case Key.CKK_RSA:
			return new RSAPrivateKey(hSession, hObject);

		default:
			return new P11Object(hSession, hObject);
		}
	}

	static P11Object CreatePublicKey(int hSession, long hObject)
	{
		P11Attribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, CKA.CKA_KEY_TYPE);
		switch(att.getValueLong().intValue())
		{
		case Key.CKK_RSA:
			return new RSAPublicKey(hSession, hObject);
		default:
			return new P11Object(hSession, hObject);
		}
	}

	/**
	 * Only CKC_X_509 has a typed wrapper; any other certificate type becomes a plain P11Object.
	 */
	static P11Object CreateCertificate(int hSession, long hObject)
	{
		P11Attribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, CKA.CKA_CERTIFICATE_TYPE);
		switch(att.getValueLong().intValue())
		{
		case Certificate.CKC_X_509:
			return new X509Certificate(hSession, hObject);
		default:
			return new P11Object(hSession, hObject);
		}
	}

	/**
	 * Package-private, so outside code gets instances only through Create, Copy or the collection
	 * classes.
	 */
	P11Object(int hSession, long hObject)
	{
		_hSession = hSession;
		_hObject = hObject;
		_attributes = new AttributeCollection(hSession, hObject);
	}

	public long getHandle()
	{
		return _hObject;
	}

	/**
	 * Asks the token on every call; the result is not cached.
	 */
	public int getSize()
	{
		return EnhancedWrapper.GetObjectSize(_hSession, _hObject);
	}

	public long getObjectClass()
	{
		return _attributes.get(CKA.CKA_CLASS).getValueLong();
	}

	public AttributeCollection getAttributes()
	{
		return _attributes;
	}

	/**
	 * The new handle from CopyObject is wrapped as a plain P11Object without going through Create,
	 * so copying an RSA key returns the base type.
	 */
	public P11Object Copy(ArrayList<P11Attribute> attList)
	{
		P11Attribute[] attrs = new P11Attribute[attList.size()];
		attList.toArray(attrs);
		int hObject = EnhancedWrapper.CopyObject(_hSession, _hObject, attrs);
		return new P11Object(_hSession, hObject);
	}

	public String getClassName()
	{
		return classToString(getObjectClass());
	}

}
