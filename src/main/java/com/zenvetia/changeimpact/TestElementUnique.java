/*
 * Diffs two versions of a WSDL whose elements carry unique constraints. The constraint named ids
 * in the old version and bars in the new one is not reported as a rename. It appears as one
 * removal and one addition. The field XPath going from @foo2 to @foo3 is reported the same way,
 * and all four items are rated breaking.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestElementUnique extends Base {

	public TestElementUnique() {
	}

	public void testAnyType() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementUnique/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementUnique/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		assertDetectedChange(wd, "UNIQUE", "ids", null, ChangeType.breaking()); 
		assertDetectedChange(wd, "UNIQUE", null, "bars", ChangeType.breaking()); 
		assertDetectedChange(wd, "FIELD-XPATH", "@foo2", null, ChangeType.breaking()); 
		assertDetectedChange(wd, "FIELD-XPATH", null, "@foo3", ChangeType.breaking());
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
