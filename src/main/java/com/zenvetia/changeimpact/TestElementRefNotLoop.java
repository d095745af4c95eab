/*
 * Counterpart to the loop test, using refs that do not form a loop. It diffs two WSDL versions and
 * expects a single TYPE-NAME change from string to normalizedString, rated breaking. It then
 * checks that both parsed models serialize.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestElementRefNotLoop extends Base {

	public TestElementRefNotLoop() {
	}

	public void testNotLoop() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementRefLoopNot/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementRefLoopNot/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// Unlike the looped data set, no second change from string to token is asserted here.
		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}string",
				"{http://www.w3.org/2001/XMLSchema}normalizedString", ChangeType.breaking());
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
