/*
 * Parses old and new revisions of a service description stored as .xml files, diffs them and
 * prints only the changes. It makes no assertions, so it passes as long as parsing and diffing
 * finish without throwing.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildVixxicus extends Base {
	public void testBasic() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/vixxicus/old/vixxicusV1_prod.xml");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/vixxicus/new/vixxicusV1.copy..xml");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());
	}
}
