/*
 * Parses the same WSDL file twice and diffs the two results. No assertion follows, so the test
 * passes when parsing, diffing and printing the whole ChangeItem, not only its changes, all return
 * without an exception.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildFind_ForeverLoop extends Base
{
	public void testBasic() throws Exception
	{
		// check it doesn't error
		WSDLParser oldParser = parserFromFile("data/in-the-wild/Find/old/Find-old.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/Find/old/Find-old.wsdl");
		WSDL newWsdl = parse(newParser);

		System.out.println("DIFF NOW");

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem);
	}
}
