/*
 * Checks the diff when an inline InteractResponse element declaration is replaced by a ref to an
 * element of that name, and the reverse. testBasic diffs the original against v2, and testBack
 * diffs v2 against the original. Each expected item therefore appears in the other test with its
 * old and new values swapped, and every item is rated NOT_BREAKING.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestElementToRef extends Base {

	public TestElementToRef() {
	}
	
	/*
	 * In this test, we are swapping the element:
	 * 
	 *  <xsd:element name="InteractResponse" >
	 * 
	 * With a ref to 
	 * 
	 * <element ref="xsd0:InteractResponse"/>
	 */
	public void testBasic() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementToRefChange/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementToRefChange/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// Moving to the ref yields two items. One is a REF whose old value is null. The other is a
		// TYPE-NAME change from the qualified InteractResponse name to {embedded}.
		assertDetectedChange(wd, "REF", null, "{http://simpleTypes}InteractResponse", ChangeType.NOT_BREAKING); 
		assertDetectedChange(wd, "TYPE-NAME", "{http://simpleTypes}InteractResponse", "{embedded}", ChangeType.NOT_BREAKING); 
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testBack() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementToRefChange/postoffice.v2.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementToRefChange/postoffice.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// These are the same two items as in testBasic with the sides reversed, so the REF now has
		// a null new value.
		assertDetectedChange(wd, "REF", "{http://simpleTypes}InteractResponse", null, ChangeType.NOT_BREAKING); 
		assertDetectedChange(wd, "TYPE-NAME", "{embedded}", "{http://simpleTypes}InteractResponse", ChangeType.NOT_BREAKING); 
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
}
