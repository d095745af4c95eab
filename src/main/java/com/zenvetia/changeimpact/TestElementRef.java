/*
 * Tests how the diff handles schema elements reached through ref attributes. Each test parses two
 * postoffice WSDL files, diffs old against new, prints only the changes, asserts the expected
 * items and then checks that both parsed models serialize. The second test diffs a file against
 * itself as a baseline for the third. The third test swaps a ref to the XML Schema schema element
 * for a ref to a city element.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestElementRef extends Base {

	public TestElementRef() {
	}

	public void testAnyType() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementRef/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementRef/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}string",
				"{http://www.w3.org/2001/XMLSchema}token", ChangeType.breaking());
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	/**
	 * The same file is on both sides and no change is asserted, so any item reported here would
	 * come from merely resolving a ref into the XML Schema namespace.
	 */
	public void testElementRefToXSDSchema() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementRefXSDSchema/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementRefXSDSchema/postoffice.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testElementRefToXSDSchemaChangedToCity() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementRefXSDSchema/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementRefXSDSchema/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// The swapped ref is not reported as one element renamed. It appears as two ELEMENT items:
		// one with a null new value for schema, and one with a null old value for city.
		assertDetectedChange(wd, "ELEMENT", "{http://www.w3.org/2001/XMLSchema}schema", null, ChangeType.breaking());
		assertDetectedChange(wd, "ELEMENT", null, "{http://simpleTypes}city", ChangeType.breaking());
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
