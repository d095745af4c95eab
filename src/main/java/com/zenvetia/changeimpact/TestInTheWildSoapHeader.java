/*
 * Diffs two revisions of a customer address service description and checks three entries before
 * assertAllOtherNoChange covers the rest.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildSoapHeader extends Base {
	public void testSoapHeader() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/usingSoapHeader/old/CustomerAddress.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/usingSoapHeader/new/CustomerAddress.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		// Both enumeration lists are shown in alphabetical order. The new list adds DIAMOND
		// between BRONZE and GOLD, and this is expected as NEW_TO_OLD_BREAKS.
		assertDetectedChange(3, changeItem, "ENUMERATION", "[BRONZE, GOLD, PLATINUM, SILVER]", "[BRONZE, DIAMOND, GOLD, PLATINUM, SILVER]", ChangeType.NEW_TO_OLD_BREAKS);

		// The SOAP action changes from getCustomerAddressByKey to getCustomerAddressByKeys, an
		// extra trailing "s", and is expected as breaking.
		assertDetectedChange(changeItem, "SOAPACTION", "getCustomerAddressByKey", "getCustomerAddressByKeys", ChangeType.breaking());

		// The XML Schema anyType appears only on the new side and is expected as
		// JUST_FOR_YOUR_INFORMATION, with leading integer 6.
		assertDetectedChange(6, changeItem, "SCHEMA-TYPE", null, "{http://www.w3.org/2001/XMLSchema}anyType", ChangeType.JUST_FOR_YOUR_INFORMATION);

		assertAllOtherNoChange(changeItem);
	}

}
