package com.zenvetia.changeimpact.changeitem;

import java.util.HashSet;
import java.util.Set;

public enum ChangeType {
	NO_CHANGE, 
	NOT_BREAKING, 
	JUST_FOR_YOUR_INFORMATION,
	MAYBE_BREAKING_NOT_ENOUGH_INFO,
	MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH, 
	
	//new was sent by the input-partner, prev was sent by the output-partner
	NEW_TO_OLD_BREAKS, 
	
	//prev was sent by the input-partner, new was sent by the output-partner
	OLD_TO_NEW_BREAKS,
	
	BREAKING,
	;
	
	public static ChangeType breaking() {
		return BREAKING;
	}
	

	/**
	 * Unites both sets of change types and drops the entries that are
	 * superseded by a more severe one (directional breakages supersede
	 * the maybe-breaking ones, and those supersede the non-breaking ones).
	 */	
	public static ChangeType[] mergeChangeTypes(ChangeType wd[], ChangeType c[]) {
		// Both arrays must be non-null. JUST_FOR_YOUR_INFORMATION and BREAKING are never dropped.
		// The order of the result is unspecified.
		Set<ChangeType> cts = new HashSet<ChangeType>();

		for (ChangeType ct: c) {
			cts.add(ct);
		}
		
		for (ChangeType ct: wd) {
			cts.add(ct);
		}		
		
		if (cts.contains(OLD_TO_NEW_BREAKS) || cts.contains(NEW_TO_OLD_BREAKS)) {			
			cts.remove(MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);
			cts.remove(MAYBE_BREAKING_NOT_ENOUGH_INFO);
			cts.remove(NO_CHANGE);
			cts.remove(NOT_BREAKING);
		} else if (cts.contains(MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH)) {
			cts.remove(MAYBE_BREAKING_NOT_ENOUGH_INFO);
			cts.remove(NO_CHANGE);
			cts.remove(NOT_BREAKING);
		} else if (cts.contains(MAYBE_BREAKING_NOT_ENOUGH_INFO)) {
			cts.remove(MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);
			cts.remove(NO_CHANGE);
			cts.remove(NOT_BREAKING);
		} else if (cts.contains(NOT_BREAKING)) {
			cts.remove(NO_CHANGE);
		}
		
		return cts.toArray(new ChangeType[0]);
	}
	
	
	
	/**
	 * Opposite directions combine into BREAKING. Null arguments are allowed.
	 */
	public static ChangeType getBaddest(ChangeType ct1, ChangeType ct2) {
		if (ChangeType.BREAKING.equals(ct1) || ChangeType.BREAKING.equals(ct2)) {
			return ChangeType.BREAKING;
		} else if (	(ChangeType.OLD_TO_NEW_BREAKS.equals(ct1) && ChangeType.NEW_TO_OLD_BREAKS.equals(ct2))			
				) {
			return ChangeType.BREAKING;
		} else if (ChangeType.NEW_TO_OLD_BREAKS.equals(ct1) && ChangeType.OLD_TO_NEW_BREAKS.equals(ct2)) {
			return ChangeType.BREAKING;
		} else if (ChangeType.OLD_TO_NEW_BREAKS.equals(ct1) || ChangeType.OLD_TO_NEW_BREAKS.equals(ct2)) {
			return ChangeType.OLD_TO_NEW_BREAKS;
		} else if (ChangeType.NEW_TO_OLD_BREAKS.equals(ct1) || ChangeType.NEW_TO_OLD_BREAKS.equals(ct2)) {
			return ChangeType.NEW_TO_OLD_BREAKS;
		} else if (ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH.equals(ct1) || ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH.equals(ct2)) {
			return ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH;
		} else if (ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO.equals(ct1) || ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO.equals(ct2)) {
			return ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO;
		} else if (ChangeType.NOT_BREAKING.equals(ct1) || ChangeType.NOT_BREAKING.equals(ct2)) {
			return ChangeType.NOT_BREAKING;
		} else if (ChangeType.JUST_FOR_YOUR_INFORMATION.equals(ct1) || ChangeType.JUST_FOR_YOUR_INFORMATION.equals(ct2)) {
			return ChangeType.JUST_FOR_YOUR_INFORMATION;					
		} else if (ChangeType.NO_CHANGE.equals(ct1) && ChangeType.NO_CHANGE.equals(ct2)) {
			return ChangeType.NO_CHANGE;					
		} else { //one side is null, the other null or NO_CHANGE
			return ct1;
		} 
	}

}
