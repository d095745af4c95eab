/*
 * Diffs two versions of a WSDL whose element refs form a loop. The comparison must still finish
 * and report the type changes reached through the loop. Both parsed models are then checked for
 * serialization.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestElementRefLoop extends Base {

	public TestElementRefLoop() {
	}

	public void testElementRefLoop() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementRefLoop/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementRefLoop/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// Both expected items start from string but end at different types, normalizedString and
		// token. Each changed declaration reached through the loop is therefore asserted
		// separately, and both are rated breaking.
		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}string",
				"{http://www.w3.org/2001/XMLSchema}normalizedString", ChangeType.breaking());
		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}string",
						"{http://www.w3.org/2001/XMLSchema}token", ChangeType.breaking());
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
