/*
 * Checks how the diff classifies changes to a restricted string type, using one target revision,
 * v2, against two older ones. The same new type name is expected as breaking or not breaking
 * depending on which old revision it is compared with.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestOneWayCompatRestriction extends Base {

	/**
	 * Against the base revision, an element typed as the built-in normalizedString now uses the
	 * named STANDARD_256_STRING_OPT type. This is expected as breaking, with leading integer 2.
	 */
	public void testOneWay() throws Exception {
		WSDLParser oldParser = parserFromFile("data/changed-types/oneWayCompatTypeRestriction/postoffice.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/changed-types/oneWayCompatTypeRestriction/postoffice.v2.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		assertDetectedChange(2, changeItem, "TYPE-NAME", "{http://www.w3.org/2001/XMLSchema}normalizedString", "{http://simpleTypes}STANDARD_256_STRING_OPT", ChangeType.breaking());

		assertAllOtherNoChange(changeItem);
	}

	/**
	 * using v0 as old, maxLength changes from 400 to 256, so it is marked as old-to-new breaking
	 * 
	 * @throws Exception
	 */
	public void testMaxLengthGotShorter() throws Exception {
		WSDLParser oldParser = parserFromFile("data/changed-types/oneWayCompatTypeRestriction/postoffice.v0.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/changed-types/oneWayCompatTypeRestriction/postoffice.v2.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		// Against v0, the change from LocationType to the same target type is expected
		// NOT_BREAKING, unlike the breaking result in testOneWay.
		assertDetectedChange(2, changeItem, "TYPE-NAME", "{http://simpleTypes}LocationType", "{http://simpleTypes}STANDARD_256_STRING_OPT", ChangeType.NOT_BREAKING);

		// A minimum length present only on the new side, with value 0, is expected NOT_BREAKING.
		assertDetectedChange(2, changeItem, "MIN-LENGTH", null, "0", ChangeType.NOT_BREAKING);

		assertDetectedChange(2, changeItem, "MAX-LENGTH", "400", "256", ChangeType.OLD_TO_NEW_BREAKS);

		assertAllOtherNoChange(changeItem);
	}

}
