/*
 * Impact severities whose labels start with a digit, so highestImpact's string comparison orders
 * them.
 */
package com.zenvetia.changeimpact.changeitem;

public enum ImpactType {
	OK("0-OK"),
	INFO("1-INFO"),
	FINE("2-FINE"),
	MAYBE_BREAKING("3-HMM"),
	OHOH("4-OHOH"),
	;
	private String val;
	ImpactType(String val) {
		this.val = val;
	}
	@Override
	public String toString() {
		return val;
	}
}
