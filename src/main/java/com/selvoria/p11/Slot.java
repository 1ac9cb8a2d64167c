package com.selvoria.p11;

import java.io.UnsupportedEncodingException;

/**
 * A slot is a logical reader that potentially contains a token.
 */
public class Slot {

	private long slotID;

	Slot(long slotID) {
		this.slotID = slotID;
	}

	/**
	 * 
	 * @return ID of the slot that interfaces with the token
	 */
	public long getSlotID() {
		return slotID;
	}

	private SlotInfo info = null;

	/**
	 * 
	 * @return Info of the slot such as description, handdware version and
	 *         firmware version
	 */
	public SlotInfo getInfo() {
		// The info is built once and refreshed on every later call, so it is always re-read from
		// the slot.
		if (info == null)
			info = new SlotInfo(slotID);
		else
			info.update();
		return info;
	}

	private Token token;

	/**
	 * 
	 * @return Returns Token object of the slot. Check if a token is present in
	 *         slot by calling {@link SlotInfo#isTokenPresent()} if there is not
	 *         a token so there is an exception raised.
	 */
	public Token getToken() {
		// Token presence is read from the slot at each call.
		if (!isTokenPresent())
			throw new P11Exception(Wrapper.CKR_TOKEN_NOT_PRESENT);
		// The Token is cached, so repeated calls return the same object.
		if (token == null)
			token = new Token(this);
		return token;
	}

	/**
	 * 
	 * @return returns true if there is token present in slot False if there is
	 *         not a token
	 */
	public boolean isTokenPresent() {
		return getInfo().isTokenPresent();
	}

	/**
	 * This function closes all sessions a calling application has with a token.
	 * 
	 * @return
	 */
	public int CloseAllSessions() {
		// Closes every session on this slot, including sessions owned by other P11Session objects.
		return Wrapper.CloseAllSessions(slotID);
	}

	/**
	 * This function initializes a token.
	 * 
	 * @param pin
	 * @param label
	 *            The application supplied label for the token.
	 * 
	 * @return
	 */
	public int initToken(String pin, String label) {
		try {
			// The PIN and label are encoded as UTF-8; if that fails, CKR_ARGUMENTS_BAD is returned.
			byte[] bpin = pin.getBytes("UTF-8");
			byte[] blabel = label.getBytes("UTF-8");
			return Wrapper.InitToken(slotID, bpin, blabel);
		} catch (UnsupportedEncodingException e) {
			return P11Exception.CKR_ARGUMENTS_BAD;
		}
	}

	/**
	 * This function initializes a token.
	 * 
	 * @param pin
	 * @param label
	 *            The application supplied label for the token.
	 * 
	 * @return
	 */
	public int initToken(byte[] pin, byte[] label) {
		return Wrapper.InitToken(slotID, pin, label);
	}
	
	@Override
	public String toString(){
		if (info == null)
			getInfo();
		return info.getDescription();
	}
}
