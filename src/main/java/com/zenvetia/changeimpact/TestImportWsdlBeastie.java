/*
 * Only parses one in-the-wild WSDL, so the test passes when parse throws no exception.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

public class TestImportWsdlBeastie extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p1 = parserFromFile("data/in-the-wild/uAPI.Beasties.Unpacked/old/TravelPort.wsdl");
		parse(p1);
	}
}
