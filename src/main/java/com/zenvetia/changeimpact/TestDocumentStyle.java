/*
 * Parses the original and v2 postoffice WSDL files from the documentStyleDefault data set and
 * diffs old against new. It expects a STYLE change from rpc to document, rated breaking, and no
 * other change. It then checks that both parsed models serialize.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestDocumentStyle extends Base {

	public TestDocumentStyle() {
	}

	public void testInputOutput() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/documentStyleDefault/postoffice.wsdl");
		WSDL parsed1 = parse(p1);

		WSDLParser p2 = parserFromFile("data/changed-types/documentStyleDefault/postoffice.v2.wsdl");
		WSDL parsed2 = parse(p2);

		// The first argument is the old side, which is why the expected STYLE value reads from rpc
		// to document.
		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		assertDetectedChange(wd, "STYLE", "rpc", "document", ChangeType.breaking());
		assertAllOtherNoChange(wd);

		assertSerialized(parsed1);
		assertSerialized(parsed2);
	}

}
