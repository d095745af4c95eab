/*
 * Diffs a WSDL that uses a plain sequence against one that uses groups and prints the changes.
 * With no assertion, the test fails only if parsing or diffing throws.
 */
package com.zenvetia.changeimpact.bugs;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestSequenceElementsMovedIntoGroup extends Base {

	public void testSequenceElementsMovedIntoGroup() throws Exception {
		WSDLParser parser = parserFromFile("data/bugs/sequence-vs-sequence-of-groups/sequence.wsdl");
		WSDL wsdl0 = parse(parser);
		
		parser = parserFromFile("data/bugs/sequence-vs-sequence-of-groups/group.wsdl");
		WSDL wsdl1 = parse(parser);
		
		ChangeItem wd = WSDLDiff.diff(wsdl0, wsdl1);
		String res = wd.toStringOnlyChanges();
	
		System.out.println(res);
	}

}
