package com.selvoria.p11;

import java.util.ArrayList;

/**
 * List of {@link Slot} objects
 */
public class SlotList extends ArrayList<Slot> {

	/**
	 * Each slot ID becomes one Slot, in the order given.
	 */
	SlotList(long[] slots) {
		for (long slot : slots){
			add(new Slot(slot));
		}
	}
	
	/**
	 * 
	 * @param slotID
	 * @return null if no slot exists
	 */
	public Slot getSlot(long slotID){
		// A linear search that returns the first slot with a matching ID.
		for(Slot s : this){
			if(s.getSlotID() == slotID)
				return s;
		}
		return null;
	}
}
