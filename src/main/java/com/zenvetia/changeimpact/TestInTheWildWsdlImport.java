/*
 * Parses two revisions of an order fulfillment service description and checks that added schema
 * content is reported. Four elements across two namespaces exist only in the new revision, and one
 * enumeration gains a value. assertAllOtherNoChange is called after these entries are listed.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildWsdlImport extends Base {
	public void testSoapHeader() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/OrderSubmit/old/OrderFulfillmentService.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/OrderSubmit/new/OrderFulfillmentService.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		// The four new-only elements (BAN, IMEI, AuthToUnblock, OrderAudit) are each expected as
		// NEW_TO_OLD_BREAKS.
		assertDetectedChange(changeItem, "ELEMENT", null, "{http://Bell.ca/OrderFulfillment/Data/Solution}BAN", ChangeType.NEW_TO_OLD_BREAKS);

		assertDetectedChange(changeItem, "ELEMENT", null, "{http://Bell.ca/OrderFulfillment/Data/Solution}IMEI", ChangeType.NEW_TO_OLD_BREAKS);

		assertDetectedChange(changeItem, "ELEMENT", null, "{http://Bell.ca/OrderFulfillment/Data/Solution}AuthToUnblock", ChangeType.NEW_TO_OLD_BREAKS);

		assertDetectedChange(changeItem, "ELEMENT", null, "{http://Bell.ca/OrderFulfillment/Data/Order}OrderAudit", ChangeType.NEW_TO_OLD_BREAKS);

		// The enumeration gains MONERIS_BDI, placed first in the alphabetically ordered list.
		// Besides NEW_TO_OLD_BREAKS, this call passes leading integer 1 and ImpactType.FINE.
		assertDetectedChange(1, changeItem, "ENUMERATION", "[OMF_PVS, OMF_PVS_BDI, PAYPAL_BDI]", "[MONERIS_BDI, OMF_PVS, OMF_PVS_BDI, PAYPAL_BDI]", ChangeType.NEW_TO_OLD_BREAKS, ImpactType.FINE);

		assertAllOtherNoChange(changeItem);
	}

}
