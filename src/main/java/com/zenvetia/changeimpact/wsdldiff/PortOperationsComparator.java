/*
 * Orders port-type operations by the string in each operation's name object, ignoring case. A
 * missing name object, or a missing name string inside it, sorts before any present one.
 */
package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;

import java.util.Comparator;

public class PortOperationsComparator implements Comparator<WSDLPortTypeOperation> {
	@Override
	public int compare(WSDLPortTypeOperation o1, WSDLPortTypeOperation o2) {
		WSDLNamespaceAndName name1 = o1.getName();
		WSDLNamespaceAndName name2 = o2.getName();
		// Two missing name objects compare equal, so stable sorts keep their relative order.
		if (name1 == null && name2 == null) {
			return 0;
		}
		if (name1 == null) {
			return -1;
		}
		if (name2 == null) {
			return 1;			
		}
		String localName1 = name1.getName();
		String localName2 = name2.getName();
		if (localName1 == null && localName2 == null) {
			return 0;
		}
		if (localName1 == null) {
			return -1;
		}
		if (localName2 == null) {
			return 1;			
		}		
		// Only the name string is compared: "getUser" and "GetUser" give 0, and "add" sorts before
		// "Delete".
		return localName1.compareToIgnoreCase(localName2);
	}
}
