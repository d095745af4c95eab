/*
 * Diffs two dated releases of one real-world WSDL and prints the changed-only view without
 * asserting any specific change. The test then runs assertSerialized on both parsed inputs.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildAspectWsSOAPActionsSame extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p1 = parserFromFile("data/in-the-wild/aspect-ws/old/aspect-ws-20180914.wsdl");
		WSDL parsed1 = parse(p1);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/aspect-ws/new/aspect-ws-20180928.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem diff = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(diff.toStringOnlyChanges());
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
