package com.selvoria.p11;

import java.util.ArrayList;
import java.util.List;

public class P11ObjectCollection 
{
	private int _hSession;
	
	P11ObjectCollection(int hSession)
	{
		_hSession = hSession;
	}
	
	/**
	 * Init, fetch and Final run in this order on one session, and a failed Init or Final throws
	 * with its code. Final runs even when fetching or Create throws.
	 */
	public List<P11Object> find(List<P11Attribute> attList, int nMaxCount)
	{
		P11Attribute[] attrs = new P11Attribute[attList.size()];
		attList.toArray(attrs);
		int nRes = Wrapper.FindObjectsInit(_hSession, attrs);
		if(nRes != P11Exception.CKR_OK)
			throw new P11Exception(nRes);
		ArrayList<P11Object> objects = new ArrayList<P11Object>();
		try {
			long[] objArray = EnhancedWrapper.FindObjects(_hSession, nMaxCount);
			for(long hObj : objArray) 
				objects.add(P11Object.Create(_hSession, hObj));
		} finally {
			nRes = Wrapper.FindObjectsFinal(_hSession);
		}
		if(nRes != P11Exception.CKR_OK)
			throw new P11Exception(nRes);
		return objects;		
	}

	/**
	 * Asks for at most one match and returns null when nothing matches.
	 */
	public P11Object find(List<P11Attribute> attList)
	{
		List<P11Object> objs = find(attList, 1);
		if(objs.size() > 0)
			return objs.get(0);
		else
			return null;
	}
	
	/**
	 * Unlike Copy, the new object is typed by its class attribute through P11Object.Create.
	 */
	public P11Object create(List<P11Attribute> attList)
	{
		P11Attribute[] attrs = new P11Attribute[attList.size()];
		attList.toArray(attrs);
		int hObject = EnhancedWrapper.CreateObject(_hSession, attrs);
		return P11Object.Create(_hSession, hObject);
	}
	
	/**
	 * Returns the raw code and does not throw, so the caller has to check it.
	 */
	public int destroy(P11Object obj)
	{
		return Wrapper.DestroyObject(_hSession, obj.getHandle());
	}
}
