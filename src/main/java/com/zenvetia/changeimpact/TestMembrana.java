/*
 * Parses two revisions of a notification service description and runs the diff without inspecting
 * its result, so the test fails only if parsing or WSDLDiff.diff throws.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestMembrana extends Base {

	public void testBug1() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/membrana-bug1/old/NotificationService.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/membrana-bug1/new/NotificationService.wsdl");
		WSDL newWsdl = parse(newParser);

		WSDLDiff.diff(oldWsdl, newWsdl);
	}

}
