/*
 * Diffs two revisions of a SOAP 1.2 service description and checks binding-level entries: encoding
 * style, namespace, use, and soapActionRequired.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildWFAS_SOAP12 extends Base {

	public void testBasic() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/WSAS/old/WFASWebService.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/WSAS/new/WFASWebService.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		// The SOAP encoding style URI is present only on the new side and is expected as
		// MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH.
		assertDetectedChange(changeItem, "ENCODING_STYLE", null, "http://schemas.xmlsoap.org/soap/encoding/", ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);

		assertDetectedChange(changeItem, "NS", null, "http://tempuri.org/", ChangeType.NOT_BREAKING);

		// Switching use from literal to encoded is expected as breaking.
		assertDetectedChange(changeItem, "USE", "literal", "encoded", ChangeType.breaking());

		// This call adds a leading integer 1 and a trailing ImpactType.FINE to the usual
		// arguments, for the flag that goes from true to false.
		assertDetectedChange(1, changeItem, "SOAPACTION_REQUIRED", "true", "false", ChangeType.NOT_BREAKING, ImpactType.FINE);

		assertAllOtherNoChange(changeItem);
	}

}
