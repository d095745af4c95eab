/*
 * Parses the same WSDL file twice and diffs the two copies, so parsing has to complete on this
 * data, and the diff of identical inputs must report no change.
 */
package com.zenvetia.changeimpact.bugs;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestCyclicSchemaImport extends Base {

	public void testSequenceElementsMovedIntoGroup() throws Exception {
		WSDLParser parser = parserFromFile("data/bugs/cyclic-schema-import/one.wsdl");
		WSDL wsdl0 = parse(parser);
		
		parser = parserFromFile("data/bugs/cyclic-schema-import/one.wsdl");
		WSDL wsdl1 = parse(parser);
		
		ChangeItem wd = WSDLDiff.diff(wsdl0, wsdl1);
		String res = wd.toStringOnlyChanges();
	
		// The changes are printed before the assertion, so a failing run shows what was reported.
		System.out.println(res);
	
		assertAllOtherNoChange(wd);
	}

}
