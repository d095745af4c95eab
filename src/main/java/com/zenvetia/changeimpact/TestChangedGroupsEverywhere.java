/*
 * Parses an old and a new version of a schema fixture that uses model groups in many places and
 * diffs them with WSDLDiff. Each expected change is then checked with its ChangeType. Finally it
 * asserts that nothing else changed and that both parsed models pass the serialization check.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestChangedGroupsEverywhere extends Base {
	public void testBasicInChoice() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/groupsEverywhere/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		WSDLParser p2 = parserFromFile("data/changed-types/groupsEverywhere/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		// Argument order is old then new, and the old and new values in every assertion below
		// follow that order.
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
		
		//we'll exercise all groups and find all changes!
		assertDetectedChange(3, wd,"TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}string", "{http://www.w3.org/2001/XMLSchema}integer", ChangeType.breaking());
		assertDetectedChange(wd, "GROUP-REF", "{http://simpleTypes}GroupB", "{http://simpleTypes}GroupC", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "ALL", "true", "false", ChangeType.breaking());
		assertDetectedChange(wd, "CHOICE", "false", "true", ChangeType.breaking());
		assertDetectedChange(wd, "NAME", "GroupB", "GroupC", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "ABSTRACT", "true", "false", ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);
		assertDetectedChange(wd, "BLOCK", null, "#all", ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);
		assertDetectedChange(wd, "FINAL", null, "#all", ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);
		assertDetectedChange(wd, "MIXED", "true", "false", ChangeType.OLD_TO_NEW_BREAKS);
		assertDetectedChange(wd, "MAX-OCCURS", "1", "5", ChangeType.NEW_TO_OLD_BREAKS);		
		// Called with no exclusion list, unlike TestChangedOperations, which passes
		// PORT_TYPE_NOT_RESOLVED and ELEMENT_NOT_FOUND.
		assertAllOtherNoChange(wd);
		
		// Both the old and the new model are checked, so a fixture that fails serialization fails
		// this test whichever side it is on.
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	
}
