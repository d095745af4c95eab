/*
 * Exercises the diff on simple-type fixtures: restriction facets, enumerations, lists, unions, and
 * a named type replaced by an inline one. Each test parses an old and a new file, diffs them, and
 * asserts the expected changes with their ChangeType and sometimes an ImpactType. It then asserts
 * that nothing else changed. Several tests also format the diff as short-form JSON and print it;
 * that output is not asserted. The enumeration-removed test reuses the enumeration-added fixtures
 * in reverse order, and the expected classification flips direction.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.utils.FormatChangeItemToJSON;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import net.minidev.json.JSONObject;

public class TestChangedSimpleTypes extends Base {
		
	/**
	 * Both parsers read the same file, so this is the baseline: diffing identical inputs must
	 * yield no change.
	 */
	public void testNoChangesInOperations() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesEnumeration/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesEnumeration/postoffice.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		assertAllOtherNoChange(wd);
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testChangesInSimpleTypeRestriction() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/partsTypes/type.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/partsTypes/modifiedType.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());

		// Max length rising from 40 to 50 is NEW_TO_OLD_BREAKS: a 50-character value accepted by
		// the new type is too long for the old one. A leading count of 2 is given.
		assertDetectedChange(2,wd, "MAX-LENGTH", "40", "50", ChangeType.NEW_TO_OLD_BREAKS);
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);

	}
	
	public void testChangesInSimpleTypeEnumeration() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesEnumeration/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesEnumeration/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		
		// Replacing C with D both adds and removes a value, so it is breaking() in both directions
		// and is expected with ImpactType.OHOH.
		assertDetectedChange(2, wd, "ENUMERATION", "[A, B, C]", "[A, B, D]", ChangeType.breaking(), ImpactType.OHOH);
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
		
		// The formatted JSON is only printed; the test can fail here only if formatting throws.
		FormatChangeItemToJSON fmt = new FormatChangeItemToJSON(wd);
		fmt.setShortFormat(true);
		JSONObject ret = fmt.format(wd);
		System.out.println(ret);
	}
	
	public void testChangesInSimpleTypeEnumerationAdded() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesEnumerationAdded/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesEnumerationAdded/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		
		// The same enumeration change is asserted twice with count 1, differing only in impact,
		// FINE and then OHOH. Adding D is NEW_TO_OLD_BREAKS, because a D produced by the new side
		// is not in the old set.
		assertDetectedChange(1, wd, "ENUMERATION", "[A, B, C]", "[A, B, C, D]", ChangeType.NEW_TO_OLD_BREAKS, ImpactType.FINE);
		assertDetectedChange(1, wd, "ENUMERATION", "[A, B, C]", "[A, B, C, D]", ChangeType.NEW_TO_OLD_BREAKS, ImpactType.OHOH);
		assertAllOtherNoChange(wd);
		
		FormatChangeItemToJSON fmt = new FormatChangeItemToJSON(wd);
		fmt.setShortFormat(true);
		JSONObject ret = fmt.format(wd);
		System.out.println(ret);
	}
	
	public void testChangesInSimpleTypeEnumerationRemoved() throws Exception {
		//pay attention about  the order of the files!
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesEnumerationAdded/postoffice.v2.wsdl");
		WSDL parsed1 = parse(p1);
		
		// The v2 file is the old side here, so the added D becomes a removed D.
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesEnumerationAdded/postoffice.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		
		// With the files reversed, removing D is OLD_TO_NEW_BREAKS, the mirror of the added case,
		// again with one OHOH and one FINE occurrence.
		assertDetectedChange(1, wd, "ENUMERATION", "[A, B, C, D]", "[A, B, C]", ChangeType.OLD_TO_NEW_BREAKS, ImpactType.OHOH);
		assertDetectedChange(1, wd, "ENUMERATION", "[A, B, C, D]", "[A, B, C]", ChangeType.OLD_TO_NEW_BREAKS, ImpactType.FINE);
		assertAllOtherNoChange(wd);
		
		FormatChangeItemToJSON fmt = new FormatChangeItemToJSON(wd);
		fmt.setShortFormat(true);
		JSONObject ret = fmt.format(wd);
		System.out.println(ret);
	}
	
	public void testChangesInSimpleTypeList() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesList/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesList/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		
		// Two breaking TYPE-NAME changes are expected, integer to string here and normalizedString
		// to integer below, while the BASE change between the same two types is NOT_BREAKING.
		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}integer", "{http://www.w3.org/2001/XMLSchema}string", ChangeType.breaking());
		// The whole value set is replaced, from letters to numbers, so the change is breaking().
		assertDetectedChange(wd, "ENUMERATION", "[A, B, D]", "[1, 2, 3]", ChangeType.breaking());
		assertDetectedChange(wd, "BASE", "{http://www.w3.org/2001/XMLSchema}normalizedString", "{http://www.w3.org/2001/XMLSchema}integer", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}normalizedString", "{http://www.w3.org/2001/XMLSchema}integer", ChangeType.breaking());
		assertAllOtherNoChange(wd);
		
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
	
	public void testChangesList() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesList/list.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesList/list.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		
		// A named item type replaced by an inline one is expected with {embedded} as the new type
		// name and classified NOT_BREAKING.
		assertDetectedChange(wd, "TYPE-NAME", "{http://simpleTypes}foo", "{embedded}", ChangeType.NOT_BREAKING);
		assertAllOtherNoChange(wd);
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}

	public void testChangesInSimpleTypeUnion() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesUnion/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesUnion/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		
		assertDetectedChange(wd, "BASE", "{http://www.w3.org/2001/XMLSchema}token", "{http://www.w3.org/2001/XMLSchema}string", ChangeType.NOT_BREAKING);
		// The same token-to-string move is NOT_BREAKING as a BASE change but BREAKING as a
		// TYPE-NAME change; this test uses the constant ChangeType.BREAKING where the others call
		// ChangeType.breaking().
		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}token", "{http://www.w3.org/2001/XMLSchema}string", ChangeType.BREAKING);
		assertDetectedChange(wd, "MEMBER-TYPE", "{http://simpleTypes}PeriodEnum", "{http://simpleTypes}Period", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "TYPE-NAME", "{http://simpleTypes}PeriodEnum", "{http://simpleTypes}Period", ChangeType.NOT_BREAKING);
		// Adding K to the union member's enumeration is NEW_TO_OLD_BREAKS, the same classification
		// as in the enumeration-added test.
		assertDetectedChange(wd, "ENUMERATION", "[D, M, W, Y]", "[D, K, M, W, Y]", ChangeType.NEW_TO_OLD_BREAKS);
		
		assertAllOtherNoChange(wd);
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}

	
	public void testReferencedVsEmbedded() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesReferenceVsEmbedded/postoffice.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesReferenceVsEmbedded/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);
		
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		
		System.out.println(wd.toStringOnlyChanges());
		
		// Uses the same {embedded} convention as testChangesList: swapping a referenced simple
		// type for an inline definition is expected as NOT_BREAKING, with no other change.
		assertDetectedChange(wd, "TYPE-NAME", "{http://simpleTypes}LocationType", "{embedded}", ChangeType.NOT_BREAKING);
		assertAllOtherNoChange(wd);
		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}

}
