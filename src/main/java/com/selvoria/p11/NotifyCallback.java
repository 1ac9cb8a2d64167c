package com.selvoria.p11;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * CK_NOTIFY: called by the library with a session, an event and the application pointer given to
 * C_OpenSession.
 */
public interface NotifyCallback extends Callback {
	int invoke(NativeLong hSession, NativeLong event, Pointer pApplication);
}
