/*
 * Diffs the old and new Copy2EmailWSBean WSDL and checks that the text report marks the binding
 * style change from rpc to document as breaking.
 */
package com.zenvetia.changeimpact.bugs;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestCopy2EmailWSBean extends Base {


	public void testRPCtoDocument() throws Exception {
		WSDLParser parser = parserFromFile("data/in-the-wild/Copy2EmailWSPort/old/Copy2EmailWSBean.wsdl");
		WSDL wsdl0 = parse(parser);

		parser = parserFromFile("data/in-the-wild/Copy2EmailWSPort/new/Copy2EmailWSBean.wsdl");
		WSDL wsdl1 = parse(parser);

		ChangeItem wd = WSDLDiff.diff(wsdl0, wsdl1);
		String res = wd.toStringOnlyChanges();
		// The expected line is matched word for word, padding spaces included, so any change to
		// the column layout of toStringOnlyChanges makes this assertion fail.
		assertTrue(
		  res.contains("BREAKING [4-OHOH/4-OHOH]                         STYLE rpc -> document BINDING_STYLE_MISMATCH")
		);
	}	
	
}
