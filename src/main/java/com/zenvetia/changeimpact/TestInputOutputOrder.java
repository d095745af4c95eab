/*
 * Diffs a post office service description against two variants that differ in the operation's
 * message exchange pattern. Each test checks the expected entries, then assertAllOtherNoChange,
 * then serialization of both models.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInputOutputOrder extends Base {
	/**
	 * compares an operation declared input-then-output with one declared output-then-input
	 * 
	 * @throws Exception
	 */
	public void testInputOutput() throws Exception {
		WSDLParser oldParser = parserFromFile("data/changed-types/inputOutputOrder/postoffice.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/changed-types/inputOutputOrder/postoffice.v2.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		// The only expected entry is the pattern change from Input-Output to Output-Input, which
		// is breaking.
		assertDetectedChange(changeItem, "MESSAGE_EXCHANGE_PATTERN", "Input-Output", "Output-Input", ChangeType.breaking());

		assertAllOtherNoChange(changeItem);

		assertSerialized(oldWsdl);

		assertSerialized(newWsdl);
	}

	/**
	 * Compares the original with a variant whose operation keeps only its input.
	 */
	public void testInputOnly() throws Exception {
		WSDLParser oldParser = parserFromFile("data/changed-types/inputOutputOrder/postoffice.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/changed-types/inputOutputOrder/postoffice.v3.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		// The response message present only on the old side is expected NOT_BREAKING on its own.
		assertDetectedChange(changeItem, "MESSAGE", "{http://simpleTypes}LocationResponse", null, ChangeType.NOT_BREAKING);

		// The removed message's part named body is expected to be breaking.
		assertDetectedChange(changeItem, "PART", "body", null, ChangeType.breaking());

		// The pattern changes from Input-Output to Input and is expected as breaking.
		assertDetectedChange(changeItem, "MESSAGE_EXCHANGE_PATTERN", "Input-Output", "Input", ChangeType.breaking());

		assertAllOtherNoChange(changeItem);

		assertSerialized(oldWsdl);

		assertSerialized(newWsdl);
	}

}
