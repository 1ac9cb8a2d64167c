package com.selvoria.p11;

import java.util.ArrayList;

public class MechanismList extends ArrayList<MechanismInfo> {
	private static final long serialVersionUID = 2737885490159266728L;

	/**
	 * Each element queries the token when it is created. An empty array yields an empty list.
	 */
	MechanismList(long slotid, long mechanismList[]) {
		for (long type : mechanismList) {
			add(new MechanismInfo(slotid, type));
		}
	}

	/**
	 * Finds the specified mechanism
	 *
	 * @param type the mechanism to find
	 * @return a MechanismInfo instance if found, null otherwise
	 */
	public MechanismInfo findMechanism(int type) {
		// Linear search; the first match wins.
		for (MechanismInfo mi : this) {
			if (mi.getMechanismType() == type) {
				return mi;
			}
		}
		return null;
	}
}
