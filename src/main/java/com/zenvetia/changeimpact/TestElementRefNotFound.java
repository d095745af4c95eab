/*
 * Covers refs that cannot be resolved. When both versions hold the same unresolved ref, no change
 * is expected. When only one version resolves it, the diff reports an ELEMENT change whose
 * direction follows the argument order. The second test runs the diff both ways on the same two
 * parsed models.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

/**
 * How refs not found changes are represented.
 * 
 */
public class TestElementRefNotFound extends Base {

	public TestElementRefNotFound() {
	}

	public void testRefNotFoundInBothWSDLs() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementRefNotFound/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementRefNotFound/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// Only the absence of changes is checked, so an unresolved ref present on both sides must
		// compare as equal.
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}

	public void testRefNotFoundInOneWSDL() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementRefNotFound/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementRefNotFound/postoffice.v3.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		// A ref that cannot be resolved on one side shows up as an element change
		assertDetectedChange(wd, "ELEMENT", "{http://simpleTypes}city", null, ChangeType.breaking());
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);

		// Reversing the arguments swaps old and new. The city element moves from the old value to
		// the new value, and the rating stays breaking.
		wd = WSDLDiff.diff(parsed2, parsed1);
		System.out.println(wd.toStringOnlyChanges());
		assertDetectedChange(wd, "ELEMENT", null, "{http://simpleTypes}city", ChangeType.breaking());
		assertAllOtherNoChange(wd);

	}
}
