package com.selvoria.p11;

import com.sun.jna.Pointer;

/**
 * A token present in a slot.
 *
 */
public class Token {
	
	private Slot slot;
	
	private TokenInfo info;
	
	Token(Slot slot){
		this.slot = slot;
		// Fills the slot's cached info before anything else uses it.
		slot.getInfo(); // will set slot info variable
	}
	
	public Slot getSlot() {
		return slot;
	}
	
	void setSlot (Slot s) {
		slot = s;
	}
	public MechanismList getMechanismList(){		
		// Uses the current slot ID, which P11Session may have changed through setSlot.
		long[] mechList = EnhancedWrapper.GetMechanismList(slot.getSlotID());		
		return new MechanismList(slot.getSlotID(), mechList);
	}
	
	public TokenInfo getInfo(){
		// Built once, then refreshed on every later call; it is not rebuilt if the slot changes
		// afterwards.
		if(info==null)
			info = new TokenInfo(slot.getSlotID());
		else
			info.update();
		return info;
	}
	/**
	 * 
	 * @param flags
	 *            Indicates the type of session desired. Either
	 *            0x00000004(serial session) or 0x00000004|0x00000002(serial
	 *            session|read/write session).
	 * @return
	 */
	public P11Session openSession(int flags){
		// Opens the session with no application pointer and no notify callback.
		return new P11Session(this, flags, null, null);
	}
	
	/**
	 * 
	 * @param flags
	 *            Indicates the type of session desired. Either
	 *            0x00000004(serial session) or 0x00000004|0x00000002(serial
	 *            session|read/write session).
	 * @param application
	 *            Pointer to an application-defined structure. -- So not used by
	 *            pkcs11 spec.
	 * @param notify
	 * @return
	 */
	public P11Session openSession(int flags, Pointer application, NotifyCallback notify){
		return new P11Session(this, flags, application, notify);
	}
	
	@Override
	public String toString(){
		return getInfo().getLabel();
	}
}
