/*
 * Checks how the diff classifies header and part changes between successive versions of one
 * headers WSDL. Each test parses an old file and a new file with parserFromFile and parse, then
 * passes both to WSDLDiff.diff and prints the changed-only view. It then asserts expected changes,
 * each given as a kind label, an old value, a new value and a ChangeType. assertAllOtherNoChange
 * comes after the specific assertions, and assertSerialized runs on each parsed WSDL last.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestHeaders extends Base {

	/**
	 * The base file is diffed against v2, and the expected results form a chain: the header part
	 * moving from h1 to h5 also shows up lower down as element, type-name and base changes.
	 */
	public void testHeadersRemovedAddedModified() throws Exception {
		final WSDLParser p1 = parserFromFile("data/changed-types/partsHeaders/headers.wsdl");
		WSDL parsed1 = parse(p1);

		final WSDLParser p2 = parserFromFile("data/changed-types/partsHeaders/headers.v2.wsdl");
		WSDL parsed2 = parse(p2);

		// Argument order fixes the roles, parsed1 as the old side and parsed2 as the new, and each
		// assertion below lists the old value before the new one.
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// Changed Descriptions
		assertDetectedChange(wd, "PARTS", "body", "body h1", ChangeType.NOT_BREAKING);

		// Header1 just disappeared
		assertDetectedChange(wd, "PART", null, "h1", ChangeType.breaking());

		// Header2 is a description change
		assertDetectedChange(wd, "HEADER", "{http://simpleTypes}LocationRequest h2",
				"{http://simpleTypes}LocationRequest h22", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "PART", "h2", "h22", ChangeType.NOT_BREAKING);

		// Header Three remains, but its part detects changes from the element
		assertDetectedChange(wd, "HEADER", "{http://simpleTypes}LocationRequest h1",
				"{http://simpleTypes}LocationRequest h5", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "PART", "h1", "h5", ChangeType.NOT_BREAKING);

		// as a result head3 has renamed elements, types etc.
		assertDetectedChange(wd, "ELEMENT", "{http://simpleTypes}E1", "{http://simpleTypes}E5",
				ChangeType.breaking());
		assertDetectedChange(wd, "TYPE-NAME", "{http://simpleTypes}T1", "{http://simpleTypes}T5",
				ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "BASE", "{http://www.w3.org/2001/XMLSchema}normalizedString",
				"{http://www.w3.org/2001/XMLSchema}base64Binary", ChangeType.NOT_BREAKING);

		// as a result of the base64Binary, types are breaking changes
		assertDetectedChange(wd, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}normalizedString",
				"{http://www.w3.org/2001/XMLSchema}base64Binary", ChangeType.breaking());
		// MAX-LENGTH going from 1 to 3 is expected as NEW_TO_OLD_BREAKS, a directional type that
		// differs from the ChangeType.breaking() expectations above.
		assertDetectedChange(wd, "MAX-LENGTH", "1", "3", ChangeType.NEW_TO_OLD_BREAKS);

		// Placed after every specific assertion, so any newly expected change needs its own
		// assertDetectedChange line above this call.
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}

	/**
	 * Continues from the previous test, with v2 now as the old side and v3 as the new, and expects
	 * header h5 to move from the LocationRequest message to LocationResponse.
	 */
	public void testHeaderPartInDifferentMessage() throws Exception {
		final WSDLParser p1 = parserFromFile("data/changed-types/partsHeaders/headers.v2.wsdl");
		WSDL parsed1 = parse(p1);

		final WSDLParser p2 = parserFromFile("data/changed-types/partsHeaders/headers.v3.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		// Header h5 moved to a different message
		assertDetectedChange(wd, "HEADER", "{http://simpleTypes}LocationRequest h5",
				"{http://simpleTypes}LocationResponse h5", ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "MESSAGE", "{http://simpleTypes}LocationRequest",
				"{http://simpleTypes}LocationResponse", ChangeType.NOT_BREAKING);
		// Part h5 has a null old value and is expected to be breaking, while the header and
		// message renames above it are non-breaking.
		assertDetectedChange(wd, "PART", null, "h5", ChangeType.breaking());

		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}
}
