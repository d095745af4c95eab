/*
 * Diffs two versions of a WSDL that uses an element substitution group. Between the versions, both
 * the element name and the group it substitutes into change. Both parsed models are then checked
 * for serialization.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestElementSubstitutionGroup extends Base {

	public TestElementSubstitutionGroup() {
	}

	public void testElementSubstitutionGroup() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/elementSubstitutionGroup/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/elementSubstitutionGroup/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		assertDetectedChange(wd, "ELEMENT", "{http://simpleTypes}Tuna",
				 "{http://simpleTypes}Tuna2", ChangeType.breaking());
		// The group values are expected as prefixed attribute text, tns:FishSubGroup, not in the
		// {namespace}local form used for the element. This item is rated
		// MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH rather than breaking.
		assertDetectedChange(wd, "SUBSTITUTION-GROUP", "tns:FishSubGroup", "tns:FishSubGroup2", ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH); 
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
}
