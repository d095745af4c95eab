/*
 * Parses old and new versions of one real-world WSDL, diffs them and prints the changed-only text.
 * No change is asserted, and the test then runs assertSerialized on both inputs.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildDRCServiceService extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/DRCServiceService/old/DRCServiceService.wsdl");
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/DRCServiceService/new/DRCServiceService.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed0, parsed2);
		String changes = wd.toStringOnlyChanges();
		System.out.println(changes);

		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}

}
